package br.com.zenmeren.nfe;

import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.util.Properties;

/**
 * Stand-in for the maker's settings library: settings read by key from a properties set.
 */
public class KeyedConfigAmbiente {

    protected final Properties properties;

    public KeyedConfigAmbiente(Properties properties) {
        this.properties = properties;
    }

    /**
     * The key's own default when the setting is absent.
     */
    public String getString(MTP_KEYS chave) {
        return getString(chave, chave.getValorDefault());
    }

    public String getString(MTP_KEYS chave, String valorPadrao) {
        return properties.getProperty(chave.name(), valorPadrao);
    }

    public boolean getBoolean(MTP_KEYS chave, boolean valorPadrao) {
        return Boolean.parseBoolean(getString(chave, String.valueOf(valorPadrao)).trim());
    }
}
