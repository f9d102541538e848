/*
 * Exposes three POST endpoints that share one flow: the JSON body's conteudo field is
 * Base64-decoded into UTF-8 XML, handed to the integration service, and the service's text reply
 * is Base64-encoded back into a response DTO. On any exception a handler logs it, sets the status
 * from the exception and returns null, so the request processor writes an empty body under that
 * status.
 */
package br.com.zenmeren.http.integrador.v2.controllers.padrao;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.annotations.HttpController;
import br.com.zenmeren.http.integrador.v2.annotations.HttpIntegration;
import br.com.zenmeren.http.integrador.v2.controllers.AbstractController;
import br.com.zenmeren.http.integrador.v2.controllers.padrao.dtos.RecebimentoDto;
import br.com.zenmeren.http.integrador.v2.controllers.padrao.dtos.RespostaDto;
import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

@HttpController(tipoIntegracao = TipoIntegracaoHttp.SINCRONA_OOBJ)
public class NfeXmlOobjController extends AbstractController {

    public static final String NFE_XML_OOBJ_ENDPOINT = "/api/nfe/emissao";
    public static final String NFE_XML_OOBJ_INUTILIZACAO_ENDPOINT = "/api/nfe/inutilizacao";
    public static final String NFE_XML_OOBJ_CANCELAMENTO_ENDPOINT = "/api/nfe/cancelamento";

    private static final Logger LOG = Logger.getLogger(NfeXmlOobjController.class);

    @HttpIntegration(method = HttpMethod.POST, endpoint = NFE_XML_OOBJ_ENDPOINT, authorized = true)
    public RespostaDto emissao(final Request request, final Response response, final HttpConfig config) {
        LOG.info("Iniciando emissão NFC-e");
        RespostaDto respostaDto = null;
        try {
            final String xml = getXmlFromRequest(request);
            // The service is shared by all three endpoints; if reading, decoding or processing
            // throws, respostaDto stays null and null is returned.
            final String respostaProcessamento = getService(config).processarEmissao(xml);
            respostaDto = buildResponse(respostaProcessamento);
        } catch (final Exception e) {
            LOG.error(e);
            // The status has to be set here, before returning, because the processor's later write
            // keeps any status other than OK that it finds.
            setResponseStatusByException(response, e);
        }
        return respostaDto;
    }

    @HttpIntegration(method = HttpMethod.POST, endpoint = NFE_XML_OOBJ_INUTILIZACAO_ENDPOINT, authorized = true)
    public RespostaDto inutilizacao(final Request request, final Response response, final HttpConfig config) {
        LOG.info("Iniciando inutilização NFC-e");
        RespostaDto respostaDto = null;
        try {
            final String xml = getXmlFromRequest(request);
            final String respostaInutilizacao = getService(config).processarInutilizacao(xml);
            respostaDto = buildResponse(respostaInutilizacao);
        } catch (final Exception e) {
            LOG.error(e);
            setResponseStatusByException(response, e);
        }
        return respostaDto;
    }

    @HttpIntegration(method = HttpMethod.POST, endpoint = NFE_XML_OOBJ_CANCELAMENTO_ENDPOINT, authorized = true)
    public RespostaDto cancelamento(final Request request, final Response response, final HttpConfig config) {
        LOG.info("Iniciando cancelamento NFC-e");
        RespostaDto respostaDto = null;
        try {
            final String xml = getXmlFromRequest(request);
            final String respostaCancelamento = getService(config).processarCancelamento(xml);
            respostaDto = buildResponse(respostaCancelamento);
        } catch (final Exception e) {
            LOG.error(e);
            setResponseStatusByException(response, e);
        }
        return respostaDto;
    }

    /**
     * Passed to the service only when getService first builds it.
     */
    @Override
    protected TIPO_INTEGRACAO getTipoIntegracao() {
        return TIPO_INTEGRACAO.NFE_XML_OOBJ;
    }

    private String getXmlFromRequest(final Request request) throws IOException, Base64DecodingException {
        final ObjectMapper mapper = new ObjectMapper();
        // The whole body is read as one JSON object; a body that does not map onto RecebimentoDto
        // makes Jackson throw an IOException, which the handlers turn into a 500.
        final RecebimentoDto dto = mapper.readValue(request.getContent(), RecebimentoDto.class);
        // The decoded bytes are read as UTF-8; a conteudo of "PGEvPg==" yields the XML "<a/>",
        // while malformed Base64 throws Base64DecodingException and so also ends as a 500.
        return new String(Base64.decode(dto.getConteudo()), StandardCharsets.UTF_8);
    }

    private RespostaDto buildResponse(final String content) {
        final RespostaDto respostaDto = new RespostaDto();
        // The line breaks (CR LF) the encoder inserts are removed so the value stays on one line;
        // "ok" becomes "b2s=".
        final String base64 = Base64.encode(content.getBytes(StandardCharsets.UTF_8)).replaceAll("[\r\n]", "");
        respostaDto.setConteudo(base64);
        return respostaDto;
    }
}
