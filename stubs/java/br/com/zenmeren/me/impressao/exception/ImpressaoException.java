package br.com.zenmeren.me.impressao.exception;

/**
 * Stand-in for the maker's printing library: a print that could not be done.
 */
public class ImpressaoException extends Exception {

    public ImpressaoException(String message) {
        super(message);
    }

    public ImpressaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
