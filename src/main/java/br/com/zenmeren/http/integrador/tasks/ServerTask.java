/*
 * Base for runnable tasks that each answer one HTTP request of the Simple framework. run
 * dispatches by method: GET goes to handleGet, POST and PUT go to handlePost, and OPTIONS goes to
 * a built-in reply listing getAllowedMethods. Any other method gets a 400 answer prefixed by
 * getMensagemErroRequisicao. Subclasses answer through the success, failure and timeout helpers,
 * which all funnel into one writer that adds any configured headers, sets the status and writes
 * the body as UTF-8.
 */
package br.com.zenmeren.http.integrador.tasks;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

/**
 * Tarefas para tratamento de Requests HTTP enviadas ao Integrador
 *
 */
public abstract class ServerTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(ServerTask.class);

    protected final Request req;
    protected final Response resp;
    /**
     * Extra headers added to every answer written through gravarResponse; it is null when built
     * with the two-argument constructor, and then none are added.
     */
    private final Map<Object, Object> httpResponseHeaders;

    public ServerTask(Request request, Response response) {
        this(request, response, null);
    }

    public ServerTask(Request request, Response response, Map<Object, Object> httpResponseHeaders) {
        this.req = request;
        this.resp = response;
        this.httpResponseHeaders = httpResponseHeaders;
    }

    /**
     * Gravar HTTP Response
     *
     * @param message Conteúdo da mensagem do corpo do Response
     * @param status status HTTP do Response
     */
    private void gravarResponse(String message, Status status) {
        // A request already answered, as by a validation that answers and then throws to a catch
        // that answers too, keeps its first answer.
        if (resp.isCommitted()) {
            return;
        }
        try {
            addResponseHeaders();
            resp.setCode(status.getCode());
            PrintStream retorno = resp.getPrintStream();
            retorno.write(message.getBytes(Charset.forName("UTF-8")));
            // Closing the stream finishes the answer; on IOException only a log line is written,
            // and the calling handler is not told.
            retorno.close();
        } catch (IOException e) {
            LOG.error("Falha ao gravar response de impressao de cupom: " + e.getMessage());
        }
    }

    private void addResponseHeaders() {
        if (httpResponseHeaders == null || httpResponseHeaders.isEmpty()) {
            return;
        }

        for (Map.Entry<Object, Object> entry : httpResponseHeaders.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            LOG.debug(String.format("Adicionando HTTP Header no Response '%s:%s'", key, value));
            resp.addValue(key, value);
        }
    }

    @Override
    public void run() {
        String method = req.getMethod();

        // PUT shares the POST handler; method names are compared exactly, so a lowercase method
        // falls through to the 400 answer.
        switch (method) {

            case "GET":
                handleGet();
                return;

            case "POST":
            case "PUT":
                handlePost();
                return;

            case "OPTIONS":
                handleOptions();
                return;
            default:
                break;
        }

        String message = "Metodo HTTP nao reconhecido: " + method;
        LOG.error(message);
        gravarResponseFalha(getMensagemErroRequisicao() + ". " + message);
    }

    public abstract void handleGet();

    public abstract void handlePost();

    private void handleOptions() {
        // The OPTIONS reply sets this header itself, before gravarResponse adds the configured
        // headers, and answers 200 with the body OK.
        resp.addValue("Access-Control-Allow-Methods", getAllowedMethods());
        gravarResponseSucesso("OK");
    }

    public abstract String getMensagemErroRequisicao();

    protected void gravarResponseSucesso(String message) {
        gravarResponse(message, Status.OK);
    }

    protected void gravarResponseFalha(String message) {
        gravarResponse(message, Status.BAD_REQUEST);
    }

    protected void gravarResponseTimeout(String message) {
        gravarResponse(message, Status.GATEWAY_TIMEOUT);
    }

    public abstract String getAllowedMethods();
}
