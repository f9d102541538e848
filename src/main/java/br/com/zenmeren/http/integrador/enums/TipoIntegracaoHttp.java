/*
 * Tags each kind with a VersaoIntegracaoHttp: SINCRONA_OOBJ and SOVOS map to V2, PADRAO to V1.
 */
package br.com.zenmeren.http.integrador.enums;

public enum TipoIntegracaoHttp
{
    SINCRONA_OOBJ(VersaoIntegracaoHttp.V2),
    SOVOS(VersaoIntegracaoHttp.V2),
    PADRAO(VersaoIntegracaoHttp.V1);

    private final VersaoIntegracaoHttp versao;

    TipoIntegracaoHttp(VersaoIntegracaoHttp versao) {
        this.versao = versao;
    }

    public VersaoIntegracaoHttp getVersao() {
        return versao;
    }
}
