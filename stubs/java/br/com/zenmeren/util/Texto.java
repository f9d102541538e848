package br.com.zenmeren.util;

/**
 * Stand-in for the maker's utility library: text helpers.
 */
public final class Texto {

    private Texto() {
    }

    /**
     * Null gives "".
     */
    public static String removerNaoNumericos(String texto) {
        return texto == null ? "" : texto.replaceAll("\\D", "");
    }
}
