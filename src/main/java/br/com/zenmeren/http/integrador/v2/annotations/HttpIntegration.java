/*
 * Runtime-retained marker that binds a controller method to an endpoint path and HTTP method, one
 * method per pair; the response content type defaults to JSON.
 */
package br.com.zenmeren.http.integrador.v2.annotations;

import br.com.zenmeren.http.integrador.v2.enums.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpIntegration {

    String endpoint();

    HttpMethod method();

    String contentReponse() default "application/json";

    boolean authorized() default false;

}
