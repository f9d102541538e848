/*
 * Dispatches a request by asking the controller handler for the config's integration type to build
 * a processing task, then running that task on the executor. Only task building happens on the
 * calling thread. An unmapped endpoint is answered here with 404 and the response is closed.
 */
package br.com.zenmeren.http.integrador.v2;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.v2.annotations.exceptions.NotFoundEndpointException;
import br.com.zenmeren.http.integrador.v2.annotations.handlers.HttpControllerHandler;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HttpContainerV2Handler {

    private static final Logger LOG = Logger.getLogger(HttpContainerV2Handler.class);

    protected final Executor executor;
    private final HttpControllerHandler httpControllerHandler;
    private final HttpConfig config;

    public HttpContainerV2Handler(Executor executor, HttpConfig config) {
        this.executor = executor;
        this.config = config;

        // Returns the cached handler for this integration type, which scans the controllers on
        // first use.
        this.httpControllerHandler = HttpControllerHandler.getInstance(config.getTipoIntegracao());
    }

    public void handle(final Request request, final Response response) {
        try {

            // The runnable is built before execute is called, so NotFoundEndpointException is
            // raised here and nothing is queued.
            executor.execute(this.httpControllerHandler.buildProcessRequestRunnable(request, response, config));

        } catch (NotFoundEndpointException e) {
            LOG.error(e);

            response.setStatus(Status.NOT_FOUND);
            this.closeConnection(response);
        }
    }

    /**
     * Closing commits the response, keep-alive or not. An IOException on close is logged and not
     * rethrown.
     */
    private void closeConnection(Response response) {
        try {
            response.close();
        } catch (IOException e) {
            LOG.error(e);
        }
    }

}
