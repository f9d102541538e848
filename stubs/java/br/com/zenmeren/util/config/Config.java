package br.com.zenmeren.util.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the maker's settings library: one named configuration, the file
 * &lt;pasta raiz&gt;/&lt;name&gt;.properties. The folder is named by the system property
 * integrador.pastaRaiz.
 */
public class Config {

    public static final String PROPRIEDADE_PASTA_RAIZ = "integrador.pastaRaiz";

    private final String nome;

    Config(String nome) {
        this.nome = nome;
    }

    /**
     * The folder of every configuration file, or null when the system property is not set.
     */
    public static File getPastaRaiz() {
        String pasta = System.getProperty(PROPRIEDADE_PASTA_RAIZ);
        return pasta == null ? null : new File(pasta);
    }

    /**
     * Read anew at each call; null when the folder is not set or the file is absent.
     */
    public Properties getProperties() {
        return getProperties(null);
    }

    /**
     * As getProperties(), with the given defaults behind the file's values; the defaults alone,
     * or empty settings, when the file is absent.
     */
    public Properties getProperties(Properties padrao) {
        File pasta = getPastaRaiz();
        File arquivo = pasta == null ? null : new File(pasta, nome + ".properties");
        if (arquivo == null || !arquivo.isFile()) {
            return padrao;
        }
        Properties properties = new Properties(padrao);
        try (InputStream input = Files.newInputStream(arquivo.toPath())) {
            properties.load(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
