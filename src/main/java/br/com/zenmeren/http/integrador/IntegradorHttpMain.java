/*
 * Starts the HTTP integrator. main builds a fixed HttpConfig with an HttpConfigV2 inside and hands
 * it to the singleton's iniciar. iniciar picks the container class from the version of the
 * integration type, builds it and calls start, which opens the port. IOException and
 * CertificateException from either step are logged and not rethrown.
 */
package br.com.zenmeren.http.integrador;

import static br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp.PADRAO;
import static br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp.SOVOS;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;
import br.com.zenmeren.http.integrador.v2.HttpContainerV2;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Optional;

import org.apache.log4j.Logger;

public class IntegradorHttpMain {

    private static final Logger LOGGER = Logger.getLogger(IntegradorHttpMain.class);

    private static IntegradorHttpMain instance;

    public static void main(String[] args) {
        // Numbers read only by HttpConfigV2: a 100 ms wait, 200 ms between attempts, and at most
        // 145 attempts for sending and for the response.
        HttpConfigV2 configV2 = HttpConfigV2.HttpConfigV2Builder.builder().tempoEsperaMs(100).intervaloEntreTentativasMs(200).maximoTentativasEnvio(145).maximoTentativasResposta(145).build();
        HttpConfig config = HttpConfig.HttpConfigBuilder.builder()
            .tipoIntegracao(SOVOS)
            .pastaEntrada("C:\\Oobj\\Integracao\\entrada")
            .pastaSaida("C:\\Oobj\\Integracao\\saida")
            .porta(8888)
            .threadsRest(1)
            .threadsObservador(1)
            .timeoutEmSegundo(10)
            .httpConfigV2(configV2)
            .build();
        IntegradorHttpMain.getInstance().iniciar(config);
    }

    /**
     * The first call obtains the instance from FactoryUtil's factory, and later calls return that
     * same object.
     */
    public static IntegradorHttpMain getInstance() {
        if (instance == null) {
            instance = FactoryUtil.getFactory().get(IntegradorHttpMain.class);
        }
        return instance;
    }

    public void iniciar(HttpConfig config) {
        try {
            LOGGER.info("Serviço Integrador HTTP sendo iniciado");
            HttpContainer server = initalizeContainer(config);
            // Construction only prepares the server; this call opens the port, plain or TLS.
            server.start();

            LOGGER.info("Serviço Integrador HTTP iniciado");
        } catch (IOException | CertificateException e) {
            LOGGER.error("Não foi possivel iniciar o integrador http", e);
        }
    }

    private HttpContainer initalizeContainer(HttpConfig config) throws IOException {
        // A null type falls back to PADRAO. A version of V2 builds HttpContainerV2, which must be
        // an HttpContainer subtype to be returned here, and any other version builds the plain
        // HttpContainer.
        TipoIntegracaoHttp tipoIntegracaoHttp = Optional.ofNullable(config.getTipoIntegracao()).orElse(PADRAO);

        switch (tipoIntegracaoHttp.getVersao()) {
            case V2:
                LOGGER.info("Instancia HttpContainerV2 inicializada.");
                return new HttpContainerV2(config);
            default:
                LOGGER.info("Instancia padrao HttpContainer inicializada.");
                return new HttpContainer(config);
        }
    }

}
