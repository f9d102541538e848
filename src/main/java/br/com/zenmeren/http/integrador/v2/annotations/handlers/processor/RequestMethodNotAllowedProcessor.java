/*
 * Answers a request whose HTTP method the matched endpoint does not accept: the accepted methods,
 * fixed at construction, go into the Allow header of an empty 405 response.
 */
package br.com.zenmeren.http.integrador.v2.annotations.handlers.processor;

import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;

import java.util.Set;
import java.util.stream.Collectors;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class RequestMethodNotAllowedProcessor extends AbstractRequestProcessor {

    private static final String ALLOWED_HEADER = "Allow";
    private String allowedMethods;

    public RequestMethodNotAllowedProcessor(final Request request, final Response response, final Set<HttpMethod> allowedMethods) {
        super(request, response);
        initializeAllowedMethods(allowedMethods);
    }

    @Override
    public void run() {
        res.setStatus(Status.METHOD_NOT_ALLOWED);
        res.addValue(ALLOWED_HEADER, allowedMethods);
        // The status is already 405 here, so the base write keeps it and only writes the empty
        // body and closes.
        gravarResponse("", Status.METHOD_NOT_ALLOWED);
    }

    private void initializeAllowedMethods(final Set<HttpMethod> allowedMethods) {
        // Names pass through a hash set, so their order is not fixed; {GET, POST} may give "GET,
        // POST" or "POST, GET", and an empty set gives an empty header value.
        final Set<String> allowedMethodsSet = allowedMethods.stream().map(Enum::name).collect(Collectors.toSet());
        this.allowedMethods = String.join(", ", allowedMethodsSet);
    }
}
