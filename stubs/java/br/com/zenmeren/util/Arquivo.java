package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's utility library: files read and written as UTF-8 text.
 */
public final class Arquivo {

    private static final Logger LOG = Logger.getLogger(Arquivo.class);

    private Arquivo() {
    }

    public static void salvarArquivo(File arquivo, String conteudo) throws IOException {
        Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The whole text, or null when the file cannot be read.
     */
    public static String getConteudos(File arquivo) {
        try {
            return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Falha ao ler " + arquivo, e);
            return null;
        }
    }

    /**
     * The file of that classpath resource.
     */
    public static File getArquivoRelativoClasspath(String caminho) throws FileNotFoundException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(caminho);
        if (url == null) {
            throw new FileNotFoundException(caminho);
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new FileNotFoundException(caminho + ": " + e.getMessage());
        }
    }
}
