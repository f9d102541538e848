/*
 * The two values TipoIntegracaoHttp attaches to its constants.
 */
package br.com.zenmeren.http.integrador.enums;

public enum VersaoIntegracaoHttp
{
    V1,
    V2
}
