/*
 * Holds 27 states with IBGE codes, looked up by abbreviation or code; unknown codes throw or give
 * false.
 */
package br.com.zenmeren.util;

/**
 * Stand-in for the maker's utility library: the 27 states with their IBGE codes.
 */
public enum UF {
    RO(11), AC(12), AM(13), RR(14), PA(15), AP(16), TO(17),
    MA(21), PI(22), CE(23), RN(24), PB(25), PE(26), AL(27), SE(28), BA(29),
    MG(31), ES(32), RJ(33), SP(35),
    PR(41), SC(42), RS(43),
    MS(50), MT(51), GO(52), DF(53);

    private final int codIbge;

    UF(int codIbge) {
        this.codIbge = codIbge;
    }

    public int getCodIbge() {
        return codIbge;
    }

    public static UF fromSigla(String sigla) {
        return valueOf(sigla.trim().toUpperCase());
    }

    public static UF fromCodigo(String codigo) {
        UF uf = buscar(Integer.parseInt(codigo.trim()));
        if (uf == null) {
            throw new IllegalArgumentException("Codigo de UF desconhecido: " + codigo);
        }
        return uf;
    }

    public static boolean isCodigoValido(int codigo) {
        return buscar(codigo) != null;
    }

    /**
     * The state of that IBGE code, or null.
     */
    private static UF buscar(int codIbge) {
        for (UF uf : values()) {
            if (uf.codIbge == codIbge) {
                return uf;
            }
        }
        return null;
    }
}
