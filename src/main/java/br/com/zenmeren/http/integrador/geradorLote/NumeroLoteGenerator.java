/*
 * reconhece says whether a generator handles a type; gerar builds the lot number from request
 * content.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.util.exception.ValidacaoException;

public interface NumeroLoteGenerator
{
	boolean reconhece(TIPO_INTEGRACAO tipoIntegracao);

	String gerar(String conteudo) throws ValidacaoException;

}
