/*
 * Runs an HTTP server on the configured port that dispatches each request by its "acao" query
 * parameter to a task object run on a fixed pool of daemon threads. The constructor builds the
 * pool, server and socket connection but does not listen. start() must be called next, and it
 * connects either in plain mode or with TLS using a keystore read from a configured file. When
 * that keystore is missing or expired, start() downloads a replacement from a configured URI and
 * checks it again. Response headers from the "http-response-headers" config are loaded into a
 * static map that every task and the failure response share.
 */
package br.com.zenmeren.http.integrador;

import static java.lang.String.format;

import br.com.zenmeren.http.integrador.tasks.TaskAcompanhamento;
import br.com.zenmeren.http.integrador.tasks.TaskCancelamentoNota;
import br.com.zenmeren.http.integrador.tasks.TaskEmissao;
import br.com.zenmeren.http.integrador.tasks.TaskImpressaoTexto;
import br.com.zenmeren.http.integrador.tasks.TaskInutilizacao;
import br.com.zenmeren.http.integrador.tasks.TaskReimpressao;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.ws.nfe.client.SocketFactoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.SocketConnection;

public class HttpContainer implements Container {

    /**
     * BasicThreadFactory replaces %d with a running counter, giving thread names such as
     * integracao-http-1, integracao-http-2.
     */
    private final static String THREAD_NAME = "integracao-http-%d";
    private static final Logger LOG = Logger.getLogger(HttpContainer.class);

    private static final Config HTTP_RESPONSE_HEADERS = ConfigPool.getConfig("http-response-headers");
    /**
     * Static, so it is shared by every instance and every task it is passed to. Each constructor
     * call adds the configured properties again with putAll, overwriting equal keys.
     */
    private static final Map<Object, Object> MAP_HTTP_RESPONSE_HEADER = new HashMap<>();

    private final static String ACAO_EMISSAO = "emissao";
    private final static String ACAO_ACOMPANHAMENTO = "acompanhamento";
    private final static String ACAO_IMPRESSAO = "impressao";
    private final static String ACAO_REIMPRIMIR = "reimprimir";
    private final static String ACAO_CANCELAR_NOTA = "cancelarnota";
    private final static String ACAO_INUTILIZACAO = "inutilizacao";

    /**
     * Sized by getThreadsObservador. It runs the tasks that handle hands off, so request threads
     * are freed at once.
     */
    protected final Executor executor;
    protected final HttpConfig config;
    private String pastaEntrada;
    private String pastaSaida;
    private SocketConnection connection;
    private InetSocketAddress address;
    /**
     * Milliseconds from HttpConfig.getTimeout. Only TaskAcompanhamento receives it.
     */
    private final long timeout;

    public HttpContainer(HttpConfig config) throws IOException {
        this.pastaEntrada = config.getPastaEntrada();
        this.pastaSaida = config.getPastaSaida();
        this.timeout = config.getTimeout();
        this.config = config;
        executor = Executors.newFixedThreadPool(
            config.getThreadsObservador(),
            new BasicThreadFactory.Builder().namingPattern(THREAD_NAME).daemon(true).build()
        );
        // The server calls handle on its own getThreadsRest threads for every incoming request.
        Server server = new ContainerServer(this, config.getThreadsRest());
        connection = new SocketConnection(server);
        // Built from the port alone, so the address is the wildcard one and listening covers every
        // local interface once connected.
        address = new InetSocketAddress(config.getPorta());

        loadHttpResponseHeadersProperties();
    }

    private void loadHttpResponseHeadersProperties() {

        Properties properties = HTTP_RESPONSE_HEADERS.getProperties();

        // A null property set leaves the header map as it was, and the failure response then goes
        // out without extra headers.
        if(properties != null) {
            MAP_HTTP_RESPONSE_HEADER.putAll(properties);
        }
    }

    public void start() throws IOException, CertificateExpiredException {
        KeyedConfigAmbiente configs = MEConfig.getInstance();

        // Defaults to false, so HTTPS is used only when the flag is configured true.
        boolean ativarSLL = configs.getBoolean(MTP_KEYS.INTEGRADOR_UTILIZA_HTTPS, false);

        if (ativarSLL) {
            KeyStore keyStore = getKeyStoreValido(configs);
            // The same configured password opens the keystore and unlocks its private key in
            // startSslConnection.
            startSslConnection(keyStore, configs.getString(MTP_KEYS.INTEGRADOR_SENHA_CERTIFICADO));
        } else {
            connection.connect(address);
        }
    }

    /**
     * Reads the keystore file with the configured password and type, and checks every certificate
     * date. If the file is missing or a certificate has expired, it downloads a new file and
     * repeats the read and the check.
     */
    private KeyStore getKeyStoreValido(KeyedConfigAmbiente configs) throws IOException, CertificateExpiredException {
        File fileCert = new File(configs.getString(MTP_KEYS.INTEGRADOR_DIR_CERTIFICADO));

        KeyStore keyStore;
        try {
            // FileUtils.readFileToByteArray throws FileNotFoundException when the file does not
            // exist, which sends control to the download branch.
            keyStore = SocketFactoryUtil.initKeyStore(
                    FileUtils.readFileToByteArray(fileCert),
                    configs.getString(MTP_KEYS.INTEGRADOR_SENHA_CERTIFICADO),
                    configs.getString(MTP_KEYS.INTEGRADOR_KEYSTORE_TYPE_CERTIFICADO));
            checkIfKeystoreCertIsValid(keyStore);
        } catch (CertificateExpiredException | FileNotFoundException e) {

            // certificate missing or expired: download a new one and try again
            try {
                downloadCertificateAndSaveToFile(fileCert);
                keyStore = SocketFactoryUtil.initKeyStore(
                        FileUtils.readFileToByteArray(fileCert),
                        configs.getString(MTP_KEYS.INTEGRADOR_SENHA_CERTIFICADO),
                        configs.getString(MTP_KEYS.INTEGRADOR_KEYSTORE_TYPE_CERTIFICADO));
                checkIfKeystoreCertIsValid(keyStore);
            } catch (CertificateExpiredException erroNovoCertificado) {
                LOG.error("O Certificado baixado automaticamente tambem esta invalido!");
                // Rethrows the first failure, not the second one. If the retry read fails because
                // the file is still missing, that FileNotFoundException leaves this block instead,
                // since only CertificateExpiredException is caught here.
                throw e;
            }
        }
        return keyStore;
    }

    /**
     * Download errors are only logged and the method returns normally. The retry in
     * getKeyStoreValido then reads whatever file is at that path.
     */
    private void downloadCertificateAndSaveToFile(File fileCert) {

        // The key's own default URI is used when none is configured.
        String uri = MEConfig.getInstance()
                .getString(MTP_KEYS.INTEGRADOR_URI_CERTIFICADO, MTP_KEYS.INTEGRADOR_URI_CERTIFICADO.getValorDefault());

        try {
            URL url = new URL(uri);
            FileUtils.copyURLToFile(url, fileCert);
        } catch (IOException e) {
            LOG.error("Nao foi possivel baixar o certificado pela URL:" + uri, e);
        }
    }

    /**
     * Checks the certificate under every alias and stops at the first expired one. A
     * KeyStoreException is only logged, so the keystore is then returned unchecked.
     */
    private void checkIfKeystoreCertIsValid(KeyStore keyStore)
            throws CertificateExpiredException {

        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                validateCertExpirationDate(keyStore.getCertificate(aliases.nextElement()));
            }
        } catch (KeyStoreException e) {
            LOG.error("Nao foi possivel ler o KeyStore com os certificados", e);
        }
    }

    /**
     * The one keystore supplies both the server key and the trust anchors. The listed security
     * failures are rethrown as IllegalArgumentException, which is unchecked, so
     * IntegradorHttpMain.iniciar does not catch it.
     */
    private void startSslConnection(KeyStore keyStore, String keyStorePass) throws IOException {
        // create key manager
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePass.toCharArray());
            // create trust manager

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(keyStore);

            // initialize ssl context
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // A null-free SecureRandom is passed explicitly for TLS key generation. connect with
            // the context makes the same port accept only TLS.
            sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            connection.connect(address, sslcontext);
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e) {
            LOG.error("Falha ao inicializar integrador HTTPS, erro durante a manipulacao do certificado", e);
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * Only X509 certificates are checked, and any other type passes. Both sides are taken in the
     * system zone: a notAfter of yesterday throws, while one later today passes.
     */
    private void validateCertExpirationDate(Certificate cert) throws CertificateExpiredException {
        if (cert instanceof X509Certificate) {
            Date expiryDate = ((X509Certificate) cert).getNotAfter();
            LocalDateTime ldtExpiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

            if (ldtExpiry.isBefore(LocalDateTime.now(ZoneId.systemDefault()))) {
                throw new CertificateExpiredException("Certificado expirado, data limite: " + expiryDate);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive. For example, acao=emissao gets TaskEmissao with both
     * folders, "Emissao" or a missing parameter gets the failure text, and handle returns right
     * after queuing, so the task must complete the response.
     */
    public void handle(Request request, Response response) {
        String acao = request.getQuery().get("acao");
        Runnable task = null;

        if (ACAO_IMPRESSAO.equals(acao)) {
            task = new TaskImpressaoTexto(request, response, MAP_HTTP_RESPONSE_HEADER);
        }
        else if (ACAO_EMISSAO.equals(acao)) {
            task = new TaskEmissao(request, response, this.pastaEntrada, this.pastaSaida, MAP_HTTP_RESPONSE_HEADER);
        }
        else if (ACAO_ACOMPANHAMENTO.equals(acao)) {
            task = new TaskAcompanhamento(request, response, this.pastaSaida, this.timeout, MAP_HTTP_RESPONSE_HEADER);
        }
        else if (ACAO_CANCELAR_NOTA.equals(acao)) {
            task = new TaskCancelamentoNota(request, response, this.pastaEntrada, MAP_HTTP_RESPONSE_HEADER);
        }
        else if (ACAO_REIMPRIMIR.equals(acao)) {
            task = new TaskReimpressao(request, response, this.pastaEntrada, MAP_HTTP_RESPONSE_HEADER);
        }
        else if (ACAO_INUTILIZACAO.equals(acao)) {
            task = new TaskInutilizacao(request, response, this.pastaEntrada, MAP_HTTP_RESPONSE_HEADER);
        }
        if (task == null) {
            retornarFalhaDeAcao(response, acao);
            return;
        }
        executor.execute(task);
    }

    /**
     * Headers are added before the body is written. A null acao appears as "null" in the message,
     * and closing the stream ends the response.
     */
    private void retornarFalhaDeAcao(Response response, String acao) {
        try {
            addResponseHeaders(response);
            final PrintStream retorno = response.getPrintStream();
            final String erro =
                "Falha ao executar a acao \"" + acao + "\", ela esta incorreta ou nao foi implementada";
            retorno.append(erro);
            retorno.close();

        } catch (IOException e) {
            LOG.error("Falha ao gravar response: " + e.getMessage(), e);
        }
    }

    /**
     * Every configured entry becomes a response header, with key and value turned into text
     * through toString.
     */
    private void addResponseHeaders (Response resp){

        if (!MAP_HTTP_RESPONSE_HEADER.isEmpty()){

            for (Entry<Object, Object> entry : MAP_HTTP_RESPONSE_HEADER.entrySet()) {

                String key = entry.getKey().toString();
                String value = entry.getValue().toString();

                LOG.debug(format("Adicionando HTTP Header no Response de falha '%s:%s'", key, value));
                resp.addValue(key, value);
            }
        }
    }
}
