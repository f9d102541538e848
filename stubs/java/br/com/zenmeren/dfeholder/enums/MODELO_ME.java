package br.com.zenmeren.dfeholder.enums;

/**
 * Stand-in for the maker's fiscal-document library: document models by their code.
 */
public enum MODELO_ME {
    NFE("55"), NFCE("65"), SAT_CFE("59");

    private final String codigo;

    MODELO_ME(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public static MODELO_ME fromCodigo(String codigo) {
        for (MODELO_ME modelo : values()) {
            if (modelo.codigo.equals(codigo)) {
                return modelo;
            }
        }
        throw new IllegalArgumentException("Modelo desconhecido: " + codigo);
    }
}
