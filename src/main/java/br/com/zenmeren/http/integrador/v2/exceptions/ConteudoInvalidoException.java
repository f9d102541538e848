/*
 * Checked exception for rejected request content; when it is the cause of a
 * ProcessamentoException, the controller answers 400 with its message.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class ConteudoInvalidoException extends Exception {

    public ConteudoInvalidoException(String message) {
        super(message);
    }

    public ConteudoInvalidoException(Throwable cause) {
        super(cause);
    }
}
