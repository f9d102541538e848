/*
 * Unchecked error raised when two methods claim one endpoint and method.
 */
package br.com.zenmeren.http.integrador.v2.annotations.exceptions;

public class ConflictEndpointException extends RuntimeException {

    public ConflictEndpointException(String message) {
        super(message);
    }

}
