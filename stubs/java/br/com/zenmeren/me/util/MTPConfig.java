package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the maker's settings library. The default settings are mtp.properties in the
 * folder named by the system property integrador.pastaRaiz; an emitter's are
 * mtp-&lt;CNPJ without mask&gt;.properties there, with the default settings behind them.
 */
public class MTPConfig extends KeyedConfigAmbiente {

    private static final String NOME_CONFIG = "mtp";
    private static final String CHAVE_AMBIENTE = "AMBIENTE";

    public enum MTP_KEYS {
        INTEGRADOR_UTILIZA_HTTPS("false"),
        INTEGRADOR_DIR_CERTIFICADO(null),
        INTEGRADOR_SENHA_CERTIFICADO(null),
        INTEGRADOR_KEYSTORE_TYPE_CERTIFICADO("PKCS12"),
        INTEGRADOR_URI_CERTIFICADO(null),
        IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE("false"),
        IMPRESSORA_NORMAL(null);

        private final String valorDefault;

        MTP_KEYS(String valorDefault) {
            this.valorDefault = valorDefault;
        }

        public String getValorDefault() {
            return valorDefault;
        }
    }

    private MTPConfig(Properties properties) {
        super(properties);
    }

    public static File getPastaRaiz() {
        return Config.getPastaRaiz();
    }

    public static MTPConfig getInstancePadrao() {
        return new MTPConfig(ConfigPool.getConfig(NOME_CONFIG).getProperties(new Properties()));
    }

    public static MTPConfig getInstance(UCpfCnpj cpfCnpj) {
        Properties padrao = getInstancePadrao().properties;
        return new MTPConfig(ConfigPool.getConfig(NOME_CONFIG + "-" + cpfCnpj.getNoMask()).getProperties(padrao));
    }

    public boolean getBoolean(MTP_KEYS chave) {
        return getBoolean(chave, Boolean.parseBoolean(chave.getValorDefault()));
    }

    public String getString(String chave) {
        return properties.getProperty(chave);
    }

    /**
     * The AMBIENTE setting (1 production, 2 homologation); homologation when it is absent.
     */
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(properties.getProperty(CHAVE_AMBIENTE, TIPO_AMBIENTE.HOMOLOGACAO.getValue()));
    }
}
