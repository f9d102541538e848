/*
 * Calls a controller method found by reflection for one HTTP request and writes what it returns as
 * the response body. run resets the status to OK, adds the Content-Type from the method's
 * HttpIntegration annotation, checks the configured auth header and then invokes the method with
 * arguments picked by parameter type. Because the base write keeps any status other than OK, a
 * controller that sets its own status, for example through setResponseStatusByException, keeps it
 * even when it returns null or when invocation fails.
 */
package br.com.zenmeren.http.integrador.v2.annotations.handlers.processor;

import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.v2.annotations.HttpIntegration;
import br.com.zenmeren.http.integrador.v2.util.RequestUtil;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class RequestProcessor extends AbstractRequestProcessor {

    private static final Logger LOG = Logger.getLogger(RequestProcessor.class);
    private final Method method;
    private final Object controllerInstance;
    private final HttpIntegration annotation;
    private final HttpConfig config;

    public RequestProcessor(final Request request, final Response response, final HttpConfig config, final Method method,
            final Object controllerInstance) {
        super(request, response);
        this.config = config;
        this.method = method;
        this.controllerInstance = controllerInstance;
        // A null method, or one without the annotation, leaves annotation null, which turns off
        // both the Content-Type header and the auth check.
        this.annotation = Optional.ofNullable(method).map(m -> m.getAnnotation(HttpIntegration.class)).orElse(null);
    }

    @Override
    public void run() {
        // Starting from OK is what lets later writes apply 401 or 500 while still letting a status
        // set by the controller win.
        res.setStatus(Status.OK);
        setHeadersResponse();
        final String endpoint = req.getPath().getPath();
        final String httpMethod = req.getMethod();
        if (isUnathorized()) {
            gravarResponse(Status.UNAUTHORIZED);
            return;
        }
        handleRequest(endpoint, httpMethod);
    }

    private void handleRequest(final String endpoint, final String httpMethod) {
        final Object[] argsToInject = buildArgsFromRequest();
        final Class<?> controllerClazz = method.getDeclaringClass();
        try {
            handleResponse(method.invoke(controllerInstance, argsToInject));
        } catch (final InvocationTargetException e) {
            LOG.error(String.format("Falha ao tentar invocar metodo [%s.%s] mapeado para endpoint [%s-%s]", controllerClazz,
                    method.getName(), httpMethod, endpoint), e);
            gravarResponseFalhaInterna();
        } catch (final IllegalAccessException e) {
            LOG.error(String.format("Falha de acesso tentar invocar metodo [%s.%s] mapeado para endpoint [%s-%s]", controllerClazz,
                    method.getName(), httpMethod, endpoint), e);
            gravarResponseFalhaInterna();
        } catch (final Exception e) {
            LOG.error(String.format("Falha nao desconhecida ao tentar acesar endpoint [%s-%s]", httpMethod, endpoint), e);
            gravarResponseFalhaInterna();
        }
    }

    /**
     * A String is written as is, not as a JSON string. Any other object goes through Gson. Null
     * gives an empty body with the status left unchanged; an object Gson cannot convert gives the
     * internal-failure answer.
     */
    private void handleResponse(final Object response) {
        // A controller that returns null after setting an error status ends here, giving an empty
        // body under that status.
        if (response == null) {
            gravarResponse("");
        } else if (response instanceof String) {
            gravarResponse((String) response);
        } else {
            try {
                gravarResponse(new Gson().toJson(response));
            } catch (final Exception e) {
                LOG.warn("Não foi possivel converter objeto em JSON", e);
                gravarResponseFalhaInterna();
            }
        }
    }

    private Object[] buildArgsFromRequest() {
        final Map<Class<?>, Object> injectionMap = new HashMap<>();
        injectionMap.put(Request.class, req);
        injectionMap.put(Response.class, res);
        injectionMap.put(HttpConfig.class, config);
        final Parameter[] parameters = method.getParameters();
        // Lookup is by exact declared type: only Request, Response and HttpConfig parameters are
        // filled, any other type, even Object, gets null, and two Request parameters both get the
        // same request.
        return Arrays.stream(parameters).map(Parameter::getType).map(type -> injectionMap.get(type)).toArray();
    }

    protected void setHeadersResponse() {
        if (annotation != null) {
            res.addValue("Content-Type", annotation.contentReponse());
        }
    }

    private boolean isUnathorized() {
        final boolean hasAuthConfiguration = config != null && config.getHttpConfigV2() != null
                && config.getHttpConfigV2().hasAuthConfiguration();
        // Auth is checked only for annotated methods and only when the configuration has auth set
        // up; then any header value not equal to the configured one gives 401 with an empty body.
        if (annotation != null && hasAuthConfiguration) {
            final String authToken = RequestUtil.getInstance().getHeader(req, config.getHttpConfigV2().getAuthHeader());
            return !config.getHttpConfigV2().getAuthHeaderValue().equals(authToken);
        }
        return false;
    }
}
