/*
 * Wraps the IOException from writing the input file; the controller has no specific mapping for
 * it, so it ends as a generic 500.
 */
package br.com.zenmeren.http.integrador.v2.exceptions;

public class SalvarArquivoEntradaException extends Exception {

    public SalvarArquivoEntradaException(String message) {
        super(message);
    }

    public SalvarArquivoEntradaException(Throwable cause) {
        super(cause);
    }
}
