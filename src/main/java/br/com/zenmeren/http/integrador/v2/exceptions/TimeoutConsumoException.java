/*
 * Raised when the input file is still present after every allowed poll; the controller answers
 * 504.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class TimeoutConsumoException extends Exception {

    public TimeoutConsumoException(String message) {
        super(message);
    }
}
