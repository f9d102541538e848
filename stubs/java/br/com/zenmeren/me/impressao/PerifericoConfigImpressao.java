package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.util.MTPConfig;

/**
 * Stand-in for the maker's printing library: the printer named by the IMPRESSORA_NORMAL setting.
 */
public class PerifericoConfigImpressao {

    private final Impressora impressoraNormal;

    protected PerifericoConfigImpressao(String nomeImpressora) {
        this.impressoraNormal = new Impressora(nomeImpressora);
    }

    public static PerifericoConfigImpressao getInstance() {
        return new PerifericoConfigImpressao(MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL));
    }

    public Impressora getImpressoraNormal() {
        return impressoraNormal;
    }

    public static class Impressora {

        private final String nomeImpressora;

        Impressora(String nomeImpressora) {
            this.nomeImpressora = nomeImpressora;
        }

        public String getNomeImpressora() {
            return nomeImpressora;
        }
    }
}
