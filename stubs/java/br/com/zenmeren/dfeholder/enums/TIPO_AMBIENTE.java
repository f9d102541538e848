package br.com.zenmeren.dfeholder.enums;

/**
 * Stand-in for the maker's fiscal-document library: production (1) or homologation (2).
 */
public enum TIPO_AMBIENTE {
    PRODUCAO("1"), HOMOLOGACAO("2");

    private final String value;

    TIPO_AMBIENTE(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for an unknown value.
     */
    public static TIPO_AMBIENTE fromValue(String value) {
        for (TIPO_AMBIENTE tipo : values()) {
            if (tipo.value.equals(value)) {
                return tipo;
            }
        }
        return null;
    }
}
