/*
 * Waits for a named response file in a folder, returns its text and deletes it. obterResposta
 * first rejects names that resolve outside the folder, then registers a watcher and checks for a
 * file already present. After that it polls create and modify events until a poll times out. Each
 * candidate file must pass escritaConcluida before lerConteudoEApagar reads it. The result is null
 * on timeout, a rejected name or an I/O or interrupt error, and "" when the final read fails.
 */
package br.com.zenmeren.http.integrador;

import static java.lang.String.format;
import static java.nio.file.Files.readAllBytes;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.log4j.Logger;

public class WatchFile {

    private static final Logger LOG = Logger.getLogger(WatchFile.class);
    /**
     * Delay between the two size readings in escritaConcluida. Each check therefore costs at least
     * 100 ms.
     */
    private static final long INTERVALO_ESCRITA_MS = 100;

    /**
     * timeoutInMillis bounds each poll, not the whole wait. Every batch of events starts a new
     * wait, so unrelated changes in the folder can extend the total time.
     */
    public static String obterResposta(final String dir, final String resultName, long timeoutInMillis) {
        try (final WatchService watcher = FileSystems.getDefault().newWatchService()) {
            final Path dirPath = Paths.get(dir);
            // For example, "../x.txt" normalizes to a path outside dir and is refused before any
            // watching starts.
            if (!dentroDaPasta(dirPath, dirPath.resolve(resultName))) {
                LOG.error(format("Arquivo %s fora do diretorio %s", resultName, dir));
                return null;
            }
            // Registered before the existence check, so a file created in between still fires an
            // event.
            final WatchKey key = dirPath.register(watcher, ENTRY_CREATE, ENTRY_MODIFY);
            // A file already present is read as soon as its writing has ended.
            if (arquivoExiste(dir, resultName) && escritaConcluida(dirPath.resolve(resultName))) {
                return lerConteudoEApagar(dirPath.resolve(resultName));
            }

            LOG.debug(format("Inciando a espera pelo arquivo: %s no diretorio %s", resultName, dir));

            while (true) {

                // A null key means no event arrived within timeoutInMillis, which ends the wait
                // with null.
                final WatchKey wk = watcher.poll(timeoutInMillis, MILLISECONDS);

                if (wk == null) {
                    LOG.debug("Timeout esperando pelo arquivo, talvez seja necessario aumentar o tempo");
                    break;
                }

                for (WatchEvent<?> event : wk.pollEvents()) {
                    final WatchEvent.Kind<?> kind = event.kind();

                    if (kind == OVERFLOW) {
                        continue;
                    }

                    // The unchecked cast holds because ENTRY_CREATE and ENTRY_MODIFY events carry
                    // the file name as a Path.
                    final WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    final Path filename = ev.context();

                    final Path child = dirPath.resolve(filename);

                    final Path nomeResposta = child.getFileName();

                    // Path.startsWith compares whole name elements, so "r.txt" matches "r.txt" but
                    // not "r.txt.tmp". A file still being written is left for its next event.
                    if (nomeResposta.startsWith(resultName) && escritaConcluida(child)) {
                        LOG.debug("Encontrei o arquivo na pasta " + resultName);
                        return lerConteudoEApagar(child);
                    }

                    // Resetting lets the key queue further events. An invalid key, for example
                    // after the folder is deleted, leaves only the current batch.
                    final boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
            }
        } catch (IOException | InterruptedException x) {
            LOG.error(x);
        }
        return null;
    }

    /**
     * The writer may create the file and fill it in several steps, each firing an event: writing
     * counts as ended once the file is not empty and its size stays the same for
     * INTERVALO_ESCRITA_MS.
     */
    private static boolean escritaConcluida(final Path arquivo) throws IOException, InterruptedException {
        // Example: 0 bytes twice gives false, 120 then 120 gives true, and 120 then 300 gives
        // false.
        final long tamanho = Files.size(arquivo);
        Thread.sleep(INTERVALO_ESCRITA_MS);
        return tamanho > 0 && tamanho == Files.size(arquivo);
    }

    /**
     * Decodes with the platform default charset and deletes only a non-empty file, ignoring the
     * result of delete. An empty file is returned as "" and stays in place, the same value
     * returned after an IOException.
     */
    public static String lerConteudoEApagar(Path arquivoEncontrado) {

        try {

            final String conteudoArquivo = new String(readAllBytes(arquivoEncontrado));

            if (isNotEmpty(conteudoArquivo)) {
                arquivoEncontrado.toFile().delete();
            }

            return conteudoArquivo;

        } catch (IOException e) {
            LOG.error("Falha ao ler arquivo de resposta", e);
        }

        return "";
    }

    /**
     * False both for names that escape dir and for paths that are not regular files, such as
     * directories.
     */
    public static boolean arquivoExiste(final String dir, final String resultName) {
        final Path dirPath = Paths.get(dir);
        final Path child = dirPath.resolve(resultName);
        if (!dentroDaPasta(dirPath, child)) {
            return false;
        }
        final File file = child.toFile();
        return file.isFile();
    }

    /**
     * Both paths are made absolute and cleared of "." and ".." before comparing. Path.startsWith
     * compares whole name elements, so /a/bc is not inside /a/b.
     */
    private static boolean dentroDaPasta(final Path dirPath, final Path child) {
        final Path base = dirPath.toAbsolutePath().normalize();
        return child.toAbsolutePath().normalize().startsWith(base);
    }
}
