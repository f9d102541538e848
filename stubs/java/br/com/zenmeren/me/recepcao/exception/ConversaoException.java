package br.com.zenmeren.me.recepcao.exception;

/**
 * Stand-in for the maker's reception library: a text that cannot be converted.
 */
public class ConversaoException extends Exception {

    public ConversaoException(String message) {
        super(message);
    }
}
