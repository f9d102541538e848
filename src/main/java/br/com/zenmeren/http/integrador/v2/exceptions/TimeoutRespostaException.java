/*
 * Raised when no non-blank answer file is read in time; the controller answers 504.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class TimeoutRespostaException extends Exception {

    public TimeoutRespostaException(String message) {
        super(message);
    }
}
