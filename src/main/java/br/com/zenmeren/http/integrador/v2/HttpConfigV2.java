/*
 * Holds the authentication header and the timing and retry-count settings, filled in by the nested
 * builder, which writes the private fields directly because the class has no setters. An instance
 * made with the default constructor has null headers and zero numbers. Callers read values through
 * the getters and use hasAuthConfiguration to decide whether an auth header applies.
 */
package br.com.zenmeren.http.integrador.v2;

import org.apache.commons.lang3.StringUtils;

public class HttpConfigV2 {

    private String authHeader;
    private String authHeaderValue;
    private long tempoEsperaMs;
    private long intervaloEntreTentativasMs;
    private int maximoTentativasEnvio;
    private int maximoTentativasResposta;

    /**
     * True only when both the header name and its value are non-null and non-empty; for example, a
     * set name with an empty value gives false, as does either field left unset.
     */
    public boolean hasAuthConfiguration() {
        return !StringUtils.isAnyEmpty(authHeader, authHeaderValue);
    }

    public String getAuthHeader() {
        return this.authHeader;
    }

    public String getAuthHeaderValue() {
        return this.authHeaderValue;
    }

    public long getTempoEsperaMs() {
        return this.tempoEsperaMs;
    }

    public long getIntervaloEntreTentativasMs() {
        return this.intervaloEntreTentativasMs;
    }

    public int getMaximoTentativasEnvio() {
        return this.maximoTentativasEnvio;
    }

    public int getMaximoTentativasResposta() {
        return this.maximoTentativasResposta;
    }

    /**
     * Fluent builder whose setters each return the same builder; any field left unset stays null
     * or zero in the built config.
     */
    public static final class HttpConfigV2Builder {
        private String authHeader;
        private String authHeaderValue;
        private long tempoEsperaMs;
        private long intervaloEntreTentativasMs;
        private int maximoTentativasEnvio;
        private int maximoTentativasResposta;

        private HttpConfigV2Builder() {
        }

        public static HttpConfigV2Builder builder() {
            return new HttpConfigV2Builder();
        }

        public HttpConfigV2Builder authHeader(String authHeader) {
            this.authHeader = authHeader;
            return this;
        }

        public HttpConfigV2Builder authHeaderValue(String authHeaderValue) {
            this.authHeaderValue = authHeaderValue;
            return this;
        }

        public HttpConfigV2Builder tempoEsperaMs(long tempoEsperaMs) {
            this.tempoEsperaMs = tempoEsperaMs;
            return this;
        }

        public HttpConfigV2Builder intervaloEntreTentativasMs(long intervaloEntreTentativasMs) {
            this.intervaloEntreTentativasMs = intervaloEntreTentativasMs;
            return this;
        }

        public HttpConfigV2Builder maximoTentativasEnvio(int maximoTentativasEnvio) {
            this.maximoTentativasEnvio = maximoTentativasEnvio;
            return this;
        }

        public HttpConfigV2Builder maximoTentativasResposta(int maximoTentativasResposta) {
            this.maximoTentativasResposta = maximoTentativasResposta;
            return this;
        }

        /**
         * Copies the builder's current values into a fresh instance, so later builder calls do not
         * change configs already built and one builder can produce several.
         */
        public HttpConfigV2 build() {
            HttpConfigV2 httpConfigV2 = new HttpConfigV2();
            httpConfigV2.maximoTentativasEnvio = this.maximoTentativasEnvio;
            httpConfigV2.intervaloEntreTentativasMs = this.intervaloEntreTentativasMs;
            httpConfigV2.authHeaderValue = this.authHeaderValue;
            httpConfigV2.tempoEsperaMs = this.tempoEsperaMs;
            httpConfigV2.authHeader = this.authHeader;
            httpConfigV2.maximoTentativasResposta = this.maximoTentativasResposta;
            return httpConfigV2;
        }
    }
}
