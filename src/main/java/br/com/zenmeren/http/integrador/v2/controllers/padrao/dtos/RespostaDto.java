package br.com.zenmeren.http.integrador.v2.controllers.padrao.dtos;

/**
 * Response body of the SINCRONA_OOBJ endpoints: conteudo holds the engine's answer in Base64.
 */
public class RespostaDto {

    private String conteudo;

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo;
    }
}
