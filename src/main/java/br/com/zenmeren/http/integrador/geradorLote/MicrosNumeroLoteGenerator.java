/*
 * Builds an order identifier from a JSON emission request. The content is decoded and read as
 * pipe-delimited text. Two fields of group H2 are then zero-padded and joined with a padded series
 * and the current ddMM date.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.http.integrador.dto.EmissaoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.exception.ValidacaoException;

import com.google.gson.Gson;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class MicrosNumeroLoteGenerator implements NumeroLoteGenerator
{
	
	/**
	 * Minimum widths for leftPad; longer values are kept whole, so the identifier grows rather
	 * than being cut.
	 */
	protected static final int LEFT_PAD_SERIE = 2;
	protected static final int LEFT_PAD_ID_CONTA = 8;
	protected static final int LEFT_PAD_ID_PDV = 4;
	protected static final String VALOR_PAD = "0";
	protected static final String DATE_PATTERN = "ddMM";
	protected static final int POSICAO_ID_CONTA_NO_GRUPO_H2 = 1;
	protected static final int POSICAO_ID_PDV_NO_GRUPO_H2 = 0;
	

	
	@Override
	public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao)
	{
		if (TIPO_INTEGRACAO.MICROS == tipoIntegracao)
			return true;
		
		return false;
	}

	@Override
	public String gerar(String jsonConteudo) throws ValidacaoException
	{
		final EmissaoDTO emissao = new Gson().fromJson(jsonConteudo, EmissaoDTO.class);
		
		final LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emissao.getConteudoDecodificado(), "\\|");
		final LeitorTextoDelimitado.Grupo h2 = leitor.getGrupo("H2");
		return obterIdentificadorPedido(h2, emissao.getConfig());
	}
	
	/**
	 * With idPDV "7", idConta "1234", series "3" on 5 March, the result is 0007 + 00001234 + 03 +
	 * 0503 = "000700001234030503".
	 */
	protected String obterIdentificadorPedido(LeitorTextoDelimitado.Grupo h2, ConfiguracaoIntegradorHttpDTO configuracaoIntegradorHttpDTO) throws ValidacaoException {
		String idPDV = h2.getCampo(POSICAO_ID_PDV_NO_GRUPO_H2);
		String idConta = h2.getCampo(POSICAO_ID_CONTA_NO_GRUPO_H2);
		
		String leftPadIdPdv = StringUtils.leftPad(idPDV, LEFT_PAD_ID_PDV, VALOR_PAD);
		String leftPadIdConta = StringUtils.leftPad(idConta, LEFT_PAD_ID_CONTA, VALOR_PAD);
		
		String data = Data.formatar(new Date(), DATE_PATTERN);
		
		// A non-null series wins even when empty, which pads to "00"; only a null series falls
		// back to the config's idPDV.
		String serie = null;
		if(configuracaoIntegradorHttpDTO.getSerie() != null) {
			serie = configuracaoIntegradorHttpDTO.getSerie();
		} else {
			serie = configuracaoIntegradorHttpDTO.getIdPDV();
		}
		
		String serieLeftPad = StringUtils.leftPad(serie, LEFT_PAD_SERIE, VALOR_PAD);
		return leftPadIdPdv + leftPadIdConta + serieLeftPad + data;
	}
}
