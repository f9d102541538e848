/*
 * Signals that the same lot is already being processed, with the input file name as its message;
 * the controller answers 409.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class EmissaoEmProcessamentoException extends Exception {

    public EmissaoEmProcessamentoException(String message) {
        super(message);
    }
}
