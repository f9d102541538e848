/*
 * Checks that a container started with HTTPS settings serves TLS from the configured PKCS12 key
 * store, and that it fetches a replacement from the configured URI when the local store is absent
 * or expired. Each test generates its stores with the JDK keytool. It writes the HTTPS keys into
 * the mtp settings before starting, then sends a request whose client trusts only one specific
 * store. Because the settings folder is shared by the whole JVM, every test ends by rewriting mtp
 * without the HTTPS keys.
 */
package br.com.zenmeren.http.integrador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Start over HTTPS from the configured key store, downloading it when it is missing or expired.
 */
class HttpContainerHttpsTest extends IntegradorTestBase {

    /**
     * One password is used to create each store, to load it as the client's trust store and,
     * through INTEGRADOR_SENHA_CERTIFICADO, by the container.
     */
    private static final String SENHA = "segredo";

    /**
     * Overwrites mtp with no lines, so that containers started later from the shared folder do not
     * pick up the HTTPS keys.
     */
    @AfterEach
    void voltarParaHttp() throws Exception {
        configurar("mtp");
    }

    /**
     * Builds a self-signed RSA key for localhost that is valid for two days from the start offset.
     * With "-1d" it runs from yesterday to tomorrow, so it is valid now; with "-5d" it ended three
     * days ago. Each call uses a fresh temporary folder, so names never clash.
     */
    private static Path gerarCertificado(String nome, String inicio) throws Exception {
        Path arquivo = Files.createTempDirectory("cert").resolve(nome);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "integrador", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-startdate", inicio, "-validity", "2", "-storetype", "PKCS12", "-keystore", arquivo.toString(),
                "-storepass", SENHA, "-keypass", SENHA).inheritIO().start();
        // Fails here on a non-zero keytool exit, rather than later on a missing store file.
        assertEquals(0, keytool.waitFor());
        return arquivo;
    }

    /** Asks the integrator over HTTPS, trusting only the given key store. */
    private static HttpResponse<String> pedirHttps(String url, Path certificado) throws Exception {
        // The store holds only the self-signed certificate, so the handshake succeeds only if the
        // server presents that exact certificate.
        KeyStore confiaveis = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = Files.newInputStream(certificado)) {
            confiaveis.load(entrada, SENHA.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiaveis);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, because no client certificate is sent.
        ssl.init(null, tmf.getTrustManagers(), null);
        // The base URL is plain http, so the scheme is swapped. The unknown action "xyz" gives a
        // known body, which proves a full request got through TLS.
        return HttpClient.newBuilder().sslContext(ssl).build().send(
                HttpRequest.newBuilder(URI.create(url.replace("http:", "https:") + "/?acao=xyz")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String iniciarHttps(Path certificado, String uriCertificado) throws Exception {
        // These settings must be written before iniciar, because the container reads them when it
        // starts. An empty URI gives it nowhere to download from.
        configurar("mtp", "INTEGRADOR_UTILIZA_HTTPS=true", "INTEGRADOR_DIR_CERTIFICADO=" + certificado,
                "INTEGRADOR_SENHA_CERTIFICADO=" + SENHA, "INTEGRADOR_URI_CERTIFICADO=" + uriCertificado);
        return iniciar(TipoIntegracaoHttp.PADRAO, RAIZ.resolve("https/entrada"), RAIZ.resolve("https/saida"), null);
    }

    @Test
    void iniciaHttpsComOCertificadoConfigurado() throws Exception {
        Path certificado = gerarCertificado("valido.p12", "-1d");

        // The client trusts the same file the server was given, so a 200 shows the configured
        // store was used.
        HttpResponse<String> resposta = pedirHttps(iniciarHttps(certificado, ""), certificado);

        assertEquals(200, resposta.statusCode());
        assertEquals("Falha ao executar a acao \"xyz\", ela esta incorreta ou nao foi implementada", resposta.body());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void certificadoAusenteOuExpiradoEBaixadoDaUri(boolean expirado) throws Exception {
        // The published store is valid. The local one is either expired or a path inside a folder
        // that does not exist.
        Path publicado = gerarCertificado("publicado.p12", "-1d");
        Path local = expirado ? gerarCertificado("local.p12", "-5d") : publicado.resolveSibling("ausente/local.p12");
        // Port 0 lets the system choose a free port for the download server.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/cert.p12", troca -> {
            byte[] corpo = Files.readAllBytes(publicado);
            // The exact length is sent, so the container reads the whole store.
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        try {
            String url = iniciarHttps(local, "http://127.0.0.1:" + servidor.getAddress().getPort() + "/cert.p12");

            // Trusting only the published store proves that the container replaced the local one
            // with the download.
            assertEquals(200, pedirHttps(url, publicado).statusCode());
        } finally {
            // Runs in finally so the port is released even when starting the container throws.
            servidor.stop(0);
        }
    }
}
