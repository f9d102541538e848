package br.com.zenmeren.util.exception;

/**
 * Stand-in for the maker's utility library: a request that breaks a rule.
 */
public class ValidacaoException extends Exception {

    public ValidacaoException(String message) {
        super(message);
    }

    public ValidacaoException(Throwable cause) {
        super(cause);
    }
}
