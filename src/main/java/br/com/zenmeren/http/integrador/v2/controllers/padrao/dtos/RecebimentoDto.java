package br.com.zenmeren.http.integrador.v2.controllers.padrao.dtos;

/**
 * Request body of the SINCRONA_OOBJ endpoints: conteudo holds the XML in Base64.
 */
public class RecebimentoDto {

    private String conteudo;

    public String getConteudo() {
        return conteudo;
    }
}
