/*
 * Answers a CORS preflight OPTIONS request with an empty 204 response carrying the allowed
 * methods, the allowed request headers and a wildcard origin. Both lists are joined into strings
 * once in the constructor, so run only copies the stored strings into headers before the body is
 * written and the response closed.
 */
package br.com.zenmeren.http.integrador.v2.annotations.handlers.processor;

import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class RequestOptionsProcessor extends AbstractRequestProcessor {

    private static final String ALLOWED_METHODS_HEADER = "Access-Control-Allow-Methods";
    private static final String ALLOWED_ORIGIN_HEADER = "Access-Control-Allow-Origin";
    private static final String ALLOWED_HEADERS_HEADER = "Access-Control-Allow-Headers";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String ORIGIN_ALLOWED_DEFAULT = "*";
    private String allowedMethods;
    private String allowedHeaders;

    public RequestOptionsProcessor(final Request request, final Response response, final Set<HttpMethod> allowedMethods,
            final String authHeader) {
        super(request, response);
        initializeAllowedMethods(allowedMethods);
        initializeAllowedHeaders(authHeader);
    }

    @Override
    public void run() {
        res.setStatus(Status.NO_CONTENT);
        res.addValue(ALLOWED_METHODS_HEADER, allowedMethods);
        res.addValue(ALLOWED_HEADERS_HEADER, allowedHeaders);
        res.addValue(ALLOWED_ORIGIN_HEADER, ORIGIN_ALLOWED_DEFAULT);
        gravarResponse("", Status.NO_CONTENT);
    }

    private void initializeAllowedMethods(final Set<HttpMethod> allowedMethods) {
        // Collected into a hash set, so the method names come out in no fixed order.
        final Set<String> allowedMethodsSet = allowedMethods.stream().map(Enum::name).collect(Collectors.toSet());
        this.allowedMethods = String.join(", ", allowedMethodsSet);
    }

    private void initializeAllowedHeaders(final String authHeader) {
        final List<String> allowedHeadersList = new ArrayList<>();
        allowedHeadersList.add(CONTENT_TYPE_HEADER);
        // Content-Type is always allowed; the auth header is added trimmed only when it has
        // visible text, so " X-Token " gives "Content-Type, X-Token" while null or blank gives
        // just "Content-Type".
        if (StringUtils.isNotBlank(authHeader)) {
            allowedHeadersList.add(authHeader.trim());
        }
        allowedHeaders = String.join(", ", allowedHeadersList);
    }
}
