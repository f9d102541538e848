/*
 * Holds the HTTP integrator's settings: integration type, input and output folders, port, the two
 * thread counts, the timeout and an HttpConfigV2. The object has only getters and is filled
 * through the nested builder. Callers chain calls on HttpConfigBuilder.builder() and finish with
 * build(), which copies each value into a new HttpConfig. A value never set stays null or 0.
 */
package br.com.zenmeren.http.integrador;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;

public class HttpConfig {

    /**
     * Factor from seconds to milliseconds that getTimeout applies to timeoutEmSegundo.
     */
    private static final int TEMPO_EM_MS = 1000;

    private TipoIntegracaoHttp tipoIntegracaoHttp;
    private String pastaEntrada;
    private String pastaSaida;
    private int porta;
    private int threadsRest;
    private int threadsObservador;
    private int timeoutEmSegundo;
    private HttpConfigV2 httpConfigV2;

    public TipoIntegracaoHttp getTipoIntegracao() {
        return tipoIntegracaoHttp;
    }

    public String getPastaEntrada() {
        return pastaEntrada;
    }

    public String getPastaSaida() {
        return pastaSaida;
    }

    public int getPorta() {
        return porta;
    }

    public int getThreadsRest() {
        return threadsRest;
    }

    public int getThreadsObservador() {
        return threadsObservador;
    }

    public int getTimeoutEmSegundo() {
        return timeoutEmSegundo;
    }

    /**
     * The product is an int, so 10 seconds gives 10000 ms, and values above 2147483 seconds wrap
     * around. HttpContainer keeps this result as its long timeout.
     */
    public int getTimeout() {
        return timeoutEmSegundo * TEMPO_EM_MS;
    }

    public HttpConfigV2 getHttpConfigV2() {
        return httpConfigV2;
    }

    /**
     * Mutable collector whose setters each return the same builder so calls can be chained in any
     * order. A setter called twice keeps its last value.
     */
    public static final class HttpConfigBuilder {
        private TipoIntegracaoHttp tipoIntegracaoHttp;
        private String pastaEntrada;
        private String pastaSaida;
        private int porta;
        private int threadsRest;
        private int threadsObservador;
        private int timeoutEmSegundo;
        private HttpConfigV2 httpConfigV2;

        /**
         * Private, so a builder can only be obtained through builder().
         */
        private HttpConfigBuilder() {
        }

        public static HttpConfigBuilder builder() {
            return new HttpConfigBuilder();
        }

        public HttpConfigBuilder tipoIntegracao(TipoIntegracaoHttp tipoIntegracaoHttp) {
            this.tipoIntegracaoHttp = tipoIntegracaoHttp;
            return this;
        }

        public HttpConfigBuilder pastaEntrada(String pastaEntrada) {
            this.pastaEntrada = pastaEntrada;
            return this;
        }

        public HttpConfigBuilder pastaSaida(String pastaSaida) {
            this.pastaSaida = pastaSaida;
            return this;
        }

        public HttpConfigBuilder porta(int porta) {
            this.porta = porta;
            return this;
        }

        public HttpConfigBuilder threadsRest(int threadsRest) {
            this.threadsRest = threadsRest;
            return this;
        }

        public HttpConfigBuilder threadsObservador(int threadsObservador) {
            this.threadsObservador = threadsObservador;
            return this;
        }

        public HttpConfigBuilder timeoutEmSegundo(int timeoutEmSegundo) {
            this.timeoutEmSegundo = timeoutEmSegundo;
            return this;
        }

        public HttpConfigBuilder httpConfigV2(HttpConfigV2 httpConfigV2) {
            this.httpConfigV2 = httpConfigV2;
            return this;
        }

        /**
         * Copies the current values into a fresh HttpConfig, so later setter calls on the builder
         * do not change configs already built. The HttpConfigV2 reference is shared, not copied.
         */
        public HttpConfig build() {
            HttpConfig httpConfig = new HttpConfig();
            httpConfig.pastaEntrada = this.pastaEntrada;
            httpConfig.pastaSaida = this.pastaSaida;
            httpConfig.porta = this.porta;
            httpConfig.httpConfigV2 = this.httpConfigV2;
            httpConfig.tipoIntegracaoHttp = this.tipoIntegracaoHttp;
            httpConfig.threadsObservador = this.threadsObservador;
            httpConfig.threadsRest = this.threadsRest;
            httpConfig.timeoutEmSegundo = this.timeoutEmSegundo;
            return httpConfig;
        }
    }
}
