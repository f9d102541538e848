/*
 * Checked error raised when a request path matches no mapped endpoint.
 */
package br.com.zenmeren.http.integrador.v2.annotations.exceptions;

public class NotFoundEndpointException extends Exception {

    public NotFoundEndpointException(String message) {
        super(message);
    }

}
