package br.com.zenmeren.dfeholder.enums;

/**
 * Stand-in for the maker's fiscal-document library: layout versions. Events of every model have
 * only version 1.00.
 */
public enum VERSAO_ME {
    V1_00("1.00");

    private final String versao;

    VERSAO_ME(String versao) {
        this.versao = versao;
    }

    public String getVersao() {
        return versao;
    }

    public static VERSAO_ME getUltimaVersao(MODELO_ME modelo, OPERACAO operacao) {
        return V1_00;
    }
}
