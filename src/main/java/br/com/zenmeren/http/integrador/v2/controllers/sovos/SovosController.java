/*
 * Exposes the NFC-e issue, disabling and revoke operations as POST endpoints marked authorized,
 * each passing the raw request body to the service from getService(config) and returning that
 * service's string result. After a normal return, setResponseStatus inspects the result and sets
 * 400 when it carries an errors field. When anything throws, handleException chooses the status
 * from the cause of a ProcessamentoException and returns an ErrorResponse instead. Status and body
 * are decided in these two places, so each handler needs both paths to behave like the others.
 */
package br.com.zenmeren.http.integrador.v2.controllers.sovos;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.annotations.HttpController;
import br.com.zenmeren.http.integrador.v2.annotations.HttpIntegration;
import br.com.zenmeren.http.integrador.v2.controllers.AbstractController;
import br.com.zenmeren.http.integrador.v2.controllers.sovos.dtos.ErrorResponse;
import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;
import br.com.zenmeren.http.integrador.v2.exceptions.ConteudoInvalidoException;
import br.com.zenmeren.http.integrador.v2.exceptions.EmissaoEmProcessamentoException;
import br.com.zenmeren.http.integrador.v2.exceptions.ProcessamentoException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutConsumoException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutRespostaException;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

@HttpController(tipoIntegracao = TipoIntegracaoHttp.SOVOS)
public class SovosController extends AbstractController {

    /**
     * Top-level JSON key whose presence in a service result makes setResponseStatus answer 400
     * even though nothing was thrown.
     */
    public static final String ERRORS_FIELD = "errors";
    public static final String NFCE_ENDPOINT = "/api/nfce";
    /**
     * Built on NFCE_ENDPOINT, these resolve to /api/nfce/disabling and /api/nfce/revoke, so
     * changing the base moves every route built from it.
     */
    public static final String NFCE_INUTILIZACAO_ENDPOINT = NFCE_ENDPOINT + "/disabling";
    public static final String NFCE_CANCELAMENTO_ENDPOINT = NFCE_ENDPOINT + "/revoke";
    public static final String UPDATE_TRIGGER_ENDPOINT = "/api/updates/trigger";

    private static final Logger LOG = Logger.getLogger(SovosController.class);

    @HttpIntegration(
            method = HttpMethod.POST,
            endpoint = NFCE_ENDPOINT,
            authorized = true)
    public Object emitirNfce(Request request, Response response, HttpConfig config) {
        LOG.info("Iniciando emissão NFC-e");
        try {
            // The raw body goes to the service unchanged. Any exception from the service or from
            // the status check below falls to the catch, so a result that cannot be inspected is
            // never returned with a success status.
            String result = getService(config).processarEmissao(request.getContent());
            setResponseStatus(response, result);
            return result;
        } catch (Exception e) {
            LOG.error("Erro ao realizar emissao.", e);
            // The ErrorResponse replaces the service result as the handler's value, and its status
            // has already been set on the response.
            return handleException(response, e);
        }
    }

    @HttpIntegration(
            method = HttpMethod.POST,
            endpoint = NFCE_INUTILIZACAO_ENDPOINT,
            authorized = true)
    public Object inutilizarNfce(Request request, Response response, HttpConfig config) {
        LOG.info("Iniciando inutilização NFC-e");
        try {
            // Same flow as emitirNfce, calling the disabling operation instead.
            String result = getService(config).processarInutilizacao(request.getContent());
            setResponseStatus(response, result);
            return result;
        } catch (Exception e) {
            LOG.error("Erro ao realizar inutilização.", e);
            return handleException(response, e);
        }
    }

    @HttpIntegration(
            method = HttpMethod.POST,
            endpoint = NFCE_CANCELAMENTO_ENDPOINT,
            authorized = true)
    public Object cancelarNfce(Request request, Response response, HttpConfig config) {
        LOG.info("Iniciando cancelamento NFC-e");
        try {
            // Same flow as emitirNfce, calling the revoke operation instead.
            String result = getService(config).processarCancelamento(request.getContent());
            setResponseStatus(response, result);
            return result;
        } catch (Exception e) {
            LOG.error("Erro ao realizar cancelamento.", e);
            return handleException(response, e);
        }
    }

    @HttpIntegration(
            method = HttpMethod.POST,
            endpoint = UPDATE_TRIGGER_ENDPOINT,
            authorized = true)
    public String updateTrigger() {
        LOG.info("Método ainda não definido");
        return "{}";
    }

    @HttpIntegration(
            method = HttpMethod.GET,
            endpoint = NFCE_ENDPOINT,
            authorized = true)
    public String getNfce() {
        LOG.info("Método ainda não definido");
        return "{}";
    }

    @Override
    protected TIPO_INTEGRACAO getTipoIntegracao() {
        return TIPO_INTEGRACAO.SOVOS_JSON;
    }

    /**
     * Only the direct cause of a ProcessamentoException is examined. Any other throwable, or a
     * cause outside the three listed types such as SalvarArquivoEntradaException, keeps the 500
     * defaults. For example, IntegracaoArquivoService wraps its empty-content
     * ConteudoInvalidoException in a ProcessamentoException, so that case lands here as 400 with
     * the message "Conteudo da requisição não pode ser vazio."
     */
    private ErrorResponse handleException(Response response, Throwable throwable) {
        Status statusError = Status.INTERNAL_SERVER_ERROR;
        String errorMsg = "Houve um erro inesperado, contate o suporte técnico.";

        if (throwable instanceof ProcessamentoException) {
            Throwable cause = throwable.getCause();
            if (cause instanceof TimeoutConsumoException || cause instanceof TimeoutRespostaException) {
                statusError = Status.GATEWAY_TIMEOUT;
                errorMsg = "Sistema emissor não respondeu a tempo.";
            } else if (cause instanceof EmissaoEmProcessamentoException) {
                statusError = Status.CONFLICT;
                errorMsg = "Já existe um documento em processo de emissão com mesmo ID, aguardade alguns instântes e tente novamente.";
            } else if (cause instanceof ConteudoInvalidoException) {
                statusError = Status.BAD_REQUEST;
                errorMsg = cause.getMessage();
            }
        }

        response.setStatus(statusError);
        return new ErrorResponse(errorMsg);
    }

    /**
     * The status is only raised to 400, never lowered, and a result without the errors key leaves
     * it as it was. For example, {"errors":[...]} gives 400 and {"id":1} changes nothing. Text
     * that is not JSON throws from parseString, and JSON that is not an object, such as an array,
     * throws from getAsJsonObject; both end in the caller's catch as 500.
     */
    private void setResponseStatus(Response response, String contentResponse) {
        boolean isErrorResponse = Optional.ofNullable(JsonParser.parseString(contentResponse))
                .map(JsonElement::getAsJsonObject)
                .map(obj -> obj.has(ERRORS_FIELD))
                .orElse(Boolean.FALSE);

        if (isErrorResponse) {
            response.setStatus(Status.BAD_REQUEST);
        }
    }

}
