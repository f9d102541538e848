/*
 * Simple-framework container that logs each incoming request, body included, to the
 * http-integration logger and then passes it to a handler built from the same config and the
 * executor inherited from the parent container.
 */
package br.com.zenmeren.http.integrador.v2;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.HttpContainer;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class HttpContainerV2 extends HttpContainer {

	private static final Logger LOGGER_FILE = Logger.getLogger("http-integration");
	private static final Logger LOG = Logger.getLogger(HttpContainerV2.class);

	private final HttpContainerV2Handler httpHandler;

	public HttpContainerV2(HttpConfig config) throws IOException {
		super(config);

		this.httpHandler = new HttpContainerV2Handler(executor, config);
	}

	@Override
	public void handle(Request request, Response response) {
		logarRequisicao(request);

		httpHandler.handle(request, response);
	}

	/**
	 * A failure reading the body is logged and swallowed, so the request still reaches the
	 * handler.
	 */
	private void logarRequisicao(Request req) {
		if (req != null) {
			try {
				LOGGER_FILE.info(req + "CONTENT:" + req.getContent());
			} catch (IOException e) {
				LOGGER_FILE.info(req + "Houve um problema ao converter conteudo:" + e.getMessage());
				LOG.error(e);
			}
		}

	}

}
