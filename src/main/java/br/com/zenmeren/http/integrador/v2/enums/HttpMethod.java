/*
 * Lists the HTTP verbs a handler's HttpIntegration annotation can declare as its request method.
 */
package br.com.zenmeren.http.integrador.v2.enums;

public enum HttpMethod {

    POST,
    GET,
    PUT,
    OPTIONS

}
