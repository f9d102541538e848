package br.com.zenmeren.http.integrador.v2.controllers.sovos.dtos;

import java.util.Collections;
import java.util.List;

/**
 * Error body of the SOVOS endpoints. Its one field is named as SovosController.ERRORS_FIELD.
 */
public class ErrorResponse {

    /**
     * Gson writes it as {"errors": ["message"]}.
     */
    private final List<String> errors;

    public ErrorResponse(String message) {
        this.errors = Collections.singletonList(message);
    }
}
