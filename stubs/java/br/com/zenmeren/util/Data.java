package br.com.zenmeren.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's utility library: date helpers.
 */
public final class Data {

    private Data() {
    }

    public static String formatar(Date data, String padrao) {
        return new SimpleDateFormat(padrao).format(data);
    }
}
