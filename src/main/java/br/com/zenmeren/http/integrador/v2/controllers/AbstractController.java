/*
 * Base for controllers: maps failures to HTTP status codes and lazily builds the file-integration
 * service that does the work. Subclasses supply the integration type, and getService passes it on
 * together with the timing, retry and folder settings read from the configuration.
 */
package br.com.zenmeren.http.integrador.v2.controllers;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.v2.exceptions.ConteudoInvalidoException;
import br.com.zenmeren.http.integrador.v2.exceptions.EmissaoEmProcessamentoException;
import br.com.zenmeren.http.integrador.v2.exceptions.ProcessamentoException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutConsumoException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutRespostaException;
import br.com.zenmeren.http.integrador.v2.services.IntegracaoArquivoService;

import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public abstract class AbstractController {

    protected IntegracaoArquivoService service;

    protected void setResponseStatusByException(final Response response, final Throwable throwable) {
        // Only the direct cause of a ProcessamentoException is examined: a timeout cause gives
        // 504, an emission already in processing gives 409, invalid content gives 400. Any other
        // throwable, or a ProcessamentoException with another or no cause, falls through to 500.
        if (throwable instanceof ProcessamentoException) {
            final Throwable cause = throwable.getCause();
            if (cause instanceof TimeoutConsumoException || cause instanceof TimeoutRespostaException) {
                response.setStatus(Status.GATEWAY_TIMEOUT);
                return;
            }
            if (cause instanceof EmissaoEmProcessamentoException) {
                response.setStatus(Status.CONFLICT);
                return;
            }
            if (cause instanceof ConteudoInvalidoException) {
                response.setStatus(Status.BAD_REQUEST);
                return;
            }
        }
        response.setStatus(Status.INTERNAL_SERVER_ERROR);
    }

    protected abstract TIPO_INTEGRACAO getTipoIntegracao();

    protected IntegracaoArquivoService getService(final HttpConfig config) {
        // Built once per controller instance: the config given on the first call fixes every
        // setting, and later calls return the same service whatever config they pass.
        if (this.service == null) {
            final Long tempoEsperaMs = config.getHttpConfigV2().getTempoEsperaMs();
            final Long intervaloEntreTentativasMs = config.getHttpConfigV2().getIntervaloEntreTentativasMs();
            final Integer maximoTentativasEnvio = config.getHttpConfigV2().getMaximoTentativasEnvio();
            final Integer maximoTentativasResposta = config.getHttpConfigV2().getMaximoTentativasResposta();
            final String pastaEntrada = config.getPastaEntrada();
            final String pastaSaida = config.getPastaSaida();
            this.service = new IntegracaoArquivoService(getTipoIntegracao(), tempoEsperaMs, intervaloEntreTentativasMs,
                    maximoTentativasEnvio, maximoTentativasResposta, pastaEntrada, pastaSaida);
        }
        return this.service;
    }
}
