/*
 * Wraps any failure of the file-based processing, so callers catch one checked type and read the
 * real reason from its cause.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class ProcessamentoException extends Exception {

    public ProcessamentoException(String message) {
        super(message);
    }

    public ProcessamentoException(Throwable cause) {
        super(cause);
    }
}
