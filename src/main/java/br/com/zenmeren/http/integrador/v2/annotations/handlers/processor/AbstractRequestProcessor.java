package br.com.zenmeren.http.integrador.v2.annotations.handlers.processor;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

/**
 * Base for handlers that answer one request on a Runnable; subclasses write the reply through
 * gravarResponse, which closes the response.
 */
public abstract class AbstractRequestProcessor implements Runnable {

    private static final Logger LOG = Logger.getLogger(AbstractRequestProcessor.class);
    protected final Request req;
    protected final Response res;

    public AbstractRequestProcessor(final Request request, final Response response) {
        this.req = request;
        this.res = response;
    }

    protected void gravarResponse(final Status status) {
        gravarResponse("", status);
    }

    protected void gravarResponse(final String message) {
        gravarResponse(message, null);
    }

    protected void gravarResponseFalhaInterna() {
        gravarResponse("Ocorreu uma falha interna, por favor contate o suporte.", Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * A status already moved off OK by earlier code is kept, so a controller's own error status is
     * never replaced. A null message is written as an empty body. An IOException is logged and the
     * response closed, so the caller never sees it.
     */
    protected void gravarResponse(final String message, final Status status) {
        try {
            if (status != null && Status.OK.equals(res.getStatus())) {
                res.setStatus(status);
            }
            final PrintStream printStream = res.getPrintStream();
            printStream.write(Optional.ofNullable(message).orElse("").getBytes(StandardCharsets.UTF_8));
            printStream.close();
            res.close();
        } catch (final IOException e) {
            LOG.error("Falha ao gravar resposta", e);
            IOUtils.closeQuietly(res::close);
        }
    }
}
