/*
 * Gives every integration test one temporary settings root per JVM, exposed through the
 * integrador.pastaRaiz property before any settings are read. It starts containers on free ports
 * through IntegradorHttpMain, writes settings files and sends requests with the JDK HttpClient.
 * The motor method stands in for the emission engine: it consumes the file a container writes to
 * its input folder and drops a reply into its output folder. All helpers are static, so @BeforeAll
 * methods can use them.
 */
package br.com.zenmeren.http.integrador;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Shared by every test: one settings folder for the JVM (named by integrador.pastaRaiz before any
 * settings are read), containers started as a host program starts them, requests over real HTTP.
 */
public abstract class IntegradorTestBase {

    protected static final Path RAIZ;
    protected static final HttpClient CLIENTE = HttpClient.newHttpClient();
    /**
     * A separate pool for the engine loops, which block in sleeps, so several of them can run at
     * the same time.
     */
    private static final ExecutorService MOTORES = Executors.newCachedThreadPool();
    protected static final String CHAVE_NFCE = "35261212345678000195650010000009871123456784";
    /**
     * The digits-only form; tests that need the formatted CNPJ write it out in full.
     */
    protected static final String CNPJ = "12345678000195";

    static {
        try {
            // RAIZ is set in the static initializer, which runs before any subclass's static
            // fields or @BeforeAll. This places the folder and the property ahead of the first
            // settings read.
            RAIZ = Files.createTempDirectory("integrador");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("integrador.pastaRaiz", RAIZ.toString());
    }

    /** Starts the integrator on a free port; returns its base URL. */
    protected static String iniciar(TipoIntegracaoHttp tipo, Path entrada, Path saida, HttpConfigV2 v2) throws IOException {
        Files.createDirectories(entrada);
        Files.createDirectories(saida);
        int porta;
        // Port 0 makes the system pick a free port. The socket is closed before the container
        // binds it, so another process could still take the port in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            porta = socket.getLocalPort();
        }
        // Uses two request threads, two observer threads and a one-second timeout. v2 is null for
        // V1 containers.
        IntegradorHttpMain.getInstance().iniciar(HttpConfig.HttpConfigBuilder.builder().tipoIntegracao(tipo)
                .pastaEntrada(entrada.toString()).pastaSaida(saida.toString()).porta(porta)
                .threadsRest(2).threadsObservador(2).timeoutEmSegundo(1).httpConfigV2(v2).build());
        return "http://localhost:" + porta;
    }

    /** Writes a settings file of RAIZ, one line a setting. */
    protected static void configurar(String nome, String... linhas) throws IOException {
        // Overwrites the whole file. With no lines it writes an empty file, which clears every
        // key.
        Files.write(RAIZ.resolve(nome + ".properties"), String.join("\n", linhas).getBytes());
    }

    /** Single quotes stand for double quotes, to keep JSON bodies short. */
    protected static String json(String texto) {
        // This also turns apostrophes inside values into quotes, so bodies built this way cannot
        // contain a literal single quote.
        return texto.replace('\'', '"');
    }

    protected static HttpResponse<String> enviar(String metodo, String url, String corpo, String... cabecalhos) {
        // A null body sends no body, as used for GET and OPTIONS. The 30-second timeout stops a
        // stuck container from hanging the test.
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(corpo));
        // Headers go in as name/value pairs, and the builder rejects an empty array, so the call
        // is skipped when none are given.
        if (cabecalhos.length > 0) {
            pedido.headers(cabecalhos);
        }
        try {
            return CLIENTE.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void limpar(Path... pastas) throws IOException {
        for (Path pasta : pastas) {
            // Deletes only the entries directly in the folder; a subfolder that is not empty would
            // make the delete throw.
            try (Stream<Path> arquivos = Files.list(pasta)) {
                for (Path arquivo : (Iterable<Path>) arquivos::iterator) {
                    Files.delete(arquivo);
                }
            }
        }
    }

    protected static String[] arquivos(Path pasta) throws IOException {
        try (Stream<Path> arquivos = Files.list(pasta)) {
            // Names are sorted, so index positions stay the same from one call to the next.
            return arquivos.map(p -> p.getFileName().toString()).sorted().toArray(String[]::new);
        }
    }

    /**
     * Plays the engine: waits for an input file whose name starts with prefixo, takes it away and,
     * unless resposta is null, writes the answer under "resp" + the capitalised input name; gives
     * the input's content.
     */
    protected static CompletableFuture<String> motor(Path entrada, Path saida, String prefixo, String resposta) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Polls up to 200 times at 25 ms intervals, which gives about five seconds plus
                // the listing time.
                for (int tentativa = 0; tentativa < 200; tentativa++) {
                    for (String nome : arquivos(entrada)) {
                        Path arquivo = entrada.resolve(nome);
                        // Empty files are skipped, so a file the container has created but not yet
                        // filled is not taken.
                        if (nome.startsWith(prefixo) && Files.size(arquivo) > 0) {
                            String conteudo = Files.readString(arquivo);
                            Files.delete(arquivo);
                            if (resposta != null) {
                                // The reply is written under a dot-prefixed name and then moved
                                // atomically, so the container never reads a partial reply. For
                                // example, "lote-5.xml" becomes respLote-5.xml.
                                Path temporario = Files.writeString(saida.resolve("." + nome), resposta);
                                Files.move(temporario, saida.resolve("resp" + TIPO_INTEGRACAO.capitalize(nome)), StandardCopyOption.ATOMIC_MOVE);
                            }
                            return conteudo;
                        }
                    }
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Reached only after all attempts have found no matching file.
            throw new AssertionError("Arquivo de entrada nao gravado: " + prefixo);
        }, MOTORES);
    }
}
