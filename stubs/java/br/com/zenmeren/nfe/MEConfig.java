package br.com.zenmeren.nfe;

import br.com.zenmeren.me.util.MTPConfig;

/**
 * Stand-in for the maker's settings library: the engine-wide settings, the same file as
 * MTPConfig.getInstancePadrao().
 */
public final class MEConfig {

    private MEConfig() {
    }

    public static KeyedConfigAmbiente getInstance() {
        return MTPConfig.getInstancePadrao();
    }
}
