package br.com.zenmeren.util;

/**
 * Stand-in for the maker's utility library: a CPF or CNPJ, given masked or bare.
 */
public class UCpfCnpj {

    private static final int TAMANHO_CNPJ = 14;

    private final String noMask;

    public UCpfCnpj(String cpfCnpj) {
        this.noMask = Texto.removerNaoNumericos(cpfCnpj);
    }

    public String getNoMask() {
        return noMask;
    }

    /**
     * Fourteen digits whose last two are the mod-11 check digits of those before them.
     */
    public static boolean isValidCNPJ(String cnpj) {
        String numeros = Texto.removerNaoNumericos(cnpj);
        if (numeros.length() != TAMANHO_CNPJ) {
            return false;
        }
        String base = numeros.substring(0, TAMANHO_CNPJ - 2);
        String comPrimeiroDigito = base + digitoModulo11(base);
        return numeros.equals(comPrimeiroDigito + digitoModulo11(comPrimeiroDigito));
    }

    /**
     * Weights 2 to 9 from the rightmost digit, repeating; a remainder below 2 gives 0.
     */
    public static int digitoModulo11(String numeros) {
        int soma = 0;
        for (int i = numeros.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += Character.getNumericValue(numeros.charAt(i)) * peso;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
