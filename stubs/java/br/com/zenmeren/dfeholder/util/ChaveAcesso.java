package br.com.zenmeren.dfeholder.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.UF;

/**
 * Stand-in for the maker's fiscal-document library: the fields of a 44-digit access key (cUF,
 * AAMM, CNPJ, model, series, number, emission type, numeric code, check digit).
 */
public class ChaveAcesso {

    private static final int TAMANHO = 44;
    private static final int DIGITOS_CODIGO_NUMERICO = 100_000_000;

    private final String chave;

    public ChaveAcesso(String chave) {
        if (chave == null || !chave.matches("\\d{" + TAMANHO + "}")) {
            throw new IllegalArgumentException("Chave de acesso invalida: " + chave);
        }
        this.chave = chave;
    }

    public UF getUfEmitente() {
        return UF.fromCodigo(chave.substring(0, 2));
    }

    public MODELO_ME getModelo() {
        return MODELO_ME.fromCodigo(chave.substring(20, 22));
    }

    public Integer getSerie() {
        return Integer.valueOf(chave.substring(22, 25));
    }

    /**
     * Eight digits derived from the whole key, so the same key always gives the same code.
     */
    public String gerarCodigoNumericoHash() {
        return String.format("%08d", Math.floorMod(chave.hashCode(), DIGITOS_CODIGO_NUMERICO));
    }

    @Override
    public String toString() {
        return chave;
    }
}
