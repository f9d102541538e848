package br.com.zenmeren.util;

/**
 * Stand-in for the maker's utility library: reads delimited text whose lines start with the name
 * of their group, as "H2|7|123|".
 */
public class LeitorTextoDelimitado {

    private final String[] linhas;
    private final String separador;

    public LeitorTextoDelimitado(String texto, String separador) {
        this.linhas = texto.split("\\r?\\n");
        this.separador = separador;
    }

    /**
     * The first line of that group, or null when there is none.
     */
    public Grupo getGrupo(String nome) {
        for (String linha : linhas) {
            String[] campos = linha.split(separador, -1);
            if (campos[0].trim().equals(nome)) {
                return new Grupo(campos);
            }
        }
        return null;
    }

    public static class Grupo {

        private final String[] campos;

        Grupo(String[] campos) {
            this.campos = campos;
        }

        /**
         * Index 0 is the first field after the group's name; a missing field is null.
         */
        public String getCampo(int indice) {
            int posicao = indice + 1;
            return posicao < campos.length ? campos[posicao] : null;
        }
    }
}
