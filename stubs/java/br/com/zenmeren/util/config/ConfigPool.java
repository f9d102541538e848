package br.com.zenmeren.util.config;

/**
 * Stand-in for the maker's settings library: gives the configuration of that name (see Config).
 */
public final class ConfigPool {

    private ConfigPool() {
    }

    public static Config getConfig(String nome) {
        return new Config(nome);
    }
}
