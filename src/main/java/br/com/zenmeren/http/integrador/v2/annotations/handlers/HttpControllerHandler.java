/*
 * Routes requests to annotated controller methods, keeping one routing table per integration type.
 * The constructor scans the controllers package, instantiates the HttpController classes of its
 * type, then maps each HttpIntegration method they declare by endpoint and HTTP method.
 * buildProcessRequestRunnable strips trailing slashes from the path, looks up that pair, and
 * returns a RequestProcessor for the method, an OPTIONS reply or a method-not-allowed reply. An
 * unknown path throws NotFoundEndpointException.
 */
package br.com.zenmeren.http.integrador.v2.annotations.handlers;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;
import br.com.zenmeren.http.integrador.v2.annotations.HttpController;
import br.com.zenmeren.http.integrador.v2.annotations.HttpIntegration;
import br.com.zenmeren.http.integrador.v2.annotations.exceptions.ConflictEndpointException;
import br.com.zenmeren.http.integrador.v2.annotations.exceptions.NotFoundEndpointException;
import br.com.zenmeren.http.integrador.v2.annotations.handlers.processor.RequestMethodNotAllowedProcessor;
import br.com.zenmeren.http.integrador.v2.annotations.handlers.processor.RequestOptionsProcessor;
import br.com.zenmeren.http.integrador.v2.annotations.handlers.processor.RequestProcessor;
import br.com.zenmeren.http.integrador.v2.controllers.ControllersPackage;
import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class HttpControllerHandler {

    private static final Logger LOG = Logger.getLogger(HttpControllerHandler.class);
    /**
     * Package of the ControllersPackage marker class. It is used both to pick classpath URLs and
     * to filter scanned classes, so controllers must live under it.
     */
    private static final String SCAN_PACKAGE_CONTROLLERS = ControllersPackage.class.getPackage().getName();
    private static final Map<TipoIntegracaoHttp, HttpControllerHandler> INSTANCES = new EnumMap<>(TipoIntegracaoHttp.class);

    private final Reflections controllersPackageReflections;
    /**
     * Controller instances keyed by their class; this is also the set of classes whose methods may
     * be mapped.
     */
    private final Map<Class<?>, Object> controllers = new HashMap<>();
    /**
     * Maps the endpoint as written in the annotation, then the HTTP method, to the handling
     * method. Lookups use the path with trailing slashes removed, so declared endpoints must have
     * none to be reachable.
     */
    private final Map<String, Map<HttpMethod, Method>> methodsMap = new HashMap<>();

    private HttpControllerHandler(TipoIntegracaoHttp tipoIntegracaoHttp) {
        // The annotation scanners build the indexes that getTypesAnnotatedWith and
        // getMethodsAnnotatedWith read; SubTypesScanner(false) keeps types that extend only
        // Object.
        controllersPackageReflections = new Reflections(new ConfigurationBuilder()
                .addUrls(
                        ClasspathHelper.forPackage(SCAN_PACKAGE_CONTROLLERS, ClasspathHelper.staticClassLoader())
                )
                .addClassLoader(ClasspathHelper.staticClassLoader())
                .filterInputsBy(new FilterBuilder()
                        .includePackage(SCAN_PACKAGE_CONTROLLERS))
                .setScanners(
                        new SubTypesScanner(false),
                        new TypeAnnotationsScanner(),
                        new MethodAnnotationsScanner()
                ));

        // Controllers must be loaded first, because initializeMethods skips methods whose
        // declaring class is not in the controllers map.
        this.initializeControllers(tipoIntegracaoHttp);
        this.initializeMethods();
    }

    /**
     * The handler is built on the first request for a type. If its constructor throws, nothing is
     * stored and the next call scans again.
     */
    public static HttpControllerHandler getInstance(TipoIntegracaoHttp tipoIntegracaoHttp) {
        if (!INSTANCES.containsKey(tipoIntegracaoHttp)) {
            INSTANCES.put(tipoIntegracaoHttp, new HttpControllerHandler(tipoIntegracaoHttp));
        }

        return INSTANCES.get(tipoIntegracaoHttp);
    }

    public Runnable buildProcessRequestRunnable(Request request, Response response, HttpConfig config) throws NotFoundEndpointException {
        // For example, "/a/b//" becomes "/a/b", and "/" becomes the empty string.
        final String endpoint = handleEndpoint(request.getPath().getPath());
        // Null for a method name HttpMethod does not declare, which no endpoint maps: such a method
        // gets 404 on an unmapped path and method-not-allowed on a mapped one.
        final HttpMethod httpMethod = EnumUtils.getEnum(HttpMethod.class, request.getMethod());

        // An unknown path throws the checked exception, which HttpContainerV2Handler turns into a
        // 404.
        if (!this.methodsMap.containsKey(endpoint)) {
            String errorMessage = String.format("Endpoint nao mapeado: %s - %s", request.getMethod(), endpoint);

            throw new NotFoundEndpointException(errorMessage);
        }

        Method method = this.methodsMap.get(endpoint).get(httpMethod);

        // The path is mapped but not for this method. OPTIONS gets the endpoint's mapped methods
        // plus the auth header name, which is null when the config or its V2 part is missing; any
        // other method is refused with that same set.
        if (method == null) {
            if (HttpMethod.OPTIONS.equals(httpMethod)) {
                String authHeader = Optional.ofNullable(config)
                        .map(HttpConfig::getHttpConfigV2)
                        .map(HttpConfigV2::getAuthHeader)
                        .orElse(null);
                return new RequestOptionsProcessor(request, response, this.methodsMap.get(endpoint).keySet(), authHeader);
            }

            return new RequestMethodNotAllowedProcessor(request, response, this.methodsMap.get(endpoint).keySet());
        }

        // Always present as a key, since only methods of classes in controllers were mapped.
        Object controllerInstance = this.controllers.get(method.getDeclaringClass());

        return new RequestProcessor(request, response, config, method, controllerInstance);
    }

    /**
     * Removes all trailing slashes; the isEmpty check ends the loop once a path made only of
     * slashes is empty.
     */
    private String handleEndpoint(String endpoint) {
        String fixed = endpoint;

        while (!fixed.isEmpty() && fixed.lastIndexOf('/') == fixed.length() - 1) {
            fixed = fixed.substring(0, fixed.length() - 1);
        }

        return fixed;
    }

    /* Constructor Utils */
    private void initializeControllers(TipoIntegracaoHttp tipoIntegracaoHttp) {
        // Keeps only annotated classes whose type matches. A RuntimeException while creating one
        // controller is logged and that class is skipped, which leaves its methods unmapped while
        // the others still load.
        for (Class<?> clazz : this.controllersPackageReflections.getTypesAnnotatedWith(HttpController.class)) {
            try {
                TipoIntegracaoHttp tipoIntegracaoHttpAnnotation = clazz.getAnnotation(HttpController.class).tipoIntegracao();

                if (!tipoIntegracaoHttp.equals(tipoIntegracaoHttpAnnotation)) {
                    continue;
                }

                // The instance comes from FactoryUtil's factory and is reused for every request
                // routed to this controller.
                controllers.put(clazz, FactoryUtil.getFactory().get(clazz));

                LOG.debug(String.format("Controller encontrado e inicializado [%s]", clazz));
            } catch (RuntimeException e) {
                LOG.error(String.format("Controller encontrado com falha na inicializacao [%s]", clazz), e);
            }
        }
    }

    private void initializeMethods() {
        for (Method method : this.controllersPackageReflections.getMethodsAnnotatedWith(HttpIntegration.class)) {
            Class<?> controllerClazz = method.getDeclaringClass();
            HttpIntegration annotation = method.getAnnotation(HttpIntegration.class);

            if (!controllers.containsKey(controllerClazz)) {
                continue;
            }

            if (!methodsMap.containsKey(annotation.endpoint())) {
                methodsMap.put(annotation.endpoint(), new HashMap<>());
            }

            // A second method for the same endpoint and HTTP method aborts construction with
            // ConflictEndpointException naming both; the same HTTP method on different endpoints
            // is allowed.
            if (methodsMap.get(annotation.endpoint()).containsKey(annotation.method())) {
                Method methodMapped = methodsMap.get(annotation.endpoint()).get(annotation.method());

                throw new ConflictEndpointException(String.format("Existem pelo menos 2 metodos mapeados para [%s-%s], sao eles: [%s#%s] e [%s#%s]",
                        annotation.method(), annotation.endpoint(), methodMapped.getDeclaringClass(), methodMapped.getName(), method.getDeclaringClass(), method.getName()));
            }

            methodsMap.get(annotation.endpoint()).put(annotation.method(), method);

            LOG.debug(String.format("Endpoint mapeado [%s-%s] em [%s#%s] com sucesso.", annotation.method(),
                    annotation.endpoint(), controllerClazz, method.getName()));
        }
    }

}
