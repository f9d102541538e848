package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's printing library: the printer of one emitter and series, set as
 * IMPRESSORA_NORMAL.&lt;series&gt; in that emitter's settings.
 */
public class PerifericoConfigImpressaoMultipla extends PerifericoConfigImpressao {

    private PerifericoConfigImpressaoMultipla(String nomeImpressora) {
        super(nomeImpressora);
    }

    public static PerifericoConfigImpressao getInstance(UCpfCnpj cnpj, int serie) {
        String nomeImpressora = MTPConfig.getInstance(cnpj).getString(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL.name() + "." + serie);
        if (StringUtils.isBlank(nomeImpressora)) {
            throw new NoSuchElementException("Nenhuma impressora para " + cnpj.getNoMask() + " serie " + serie);
        }
        return new PerifericoConfigImpressaoMultipla(nomeImpressora);
    }
}
