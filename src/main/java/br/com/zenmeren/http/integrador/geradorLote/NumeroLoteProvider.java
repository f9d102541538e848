/*
 * Picks a lot-number generator per integration type from a static list: the first that recognizes
 * the type wins. GenericNumeroLoteGenerator covers unmatched types and failures.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class NumeroLoteProvider
{
	private static final Logger LOG = Logger.getLogger(NumeroLoteProvider.class);
	private static GenericNumeroLoteGenerator geradorFallback;
	private static List<NumeroLoteGenerator> generators;
	
	/**
	 * List order matters, since the first match wins. The fallback stays out of the list because
	 * it accepts everything, and building it reads the counter file at class load.
	 */
	static
	{
		generators = new ArrayList<>();
		generators.add(new MicrosNumeroLoteGenerator());
		generators.add(new OutbackNumeroLoteGenerator());
		generators.add(new TincNumeroLoteGenerator());
		generators.add(new OobjNumeroLoteGenerator());
		generators.add(new SefazNumeroLoteGenerator());
		generators.add(new SovosJsonNumeroLoteGenerator());
		
		geradorFallback= new GenericNumeroLoteGenerator();
	}
	
	private NumeroLoteProvider() {
	}
	
	public static String gerar() {
		return geradorFallback.gerar("");
	}
	
	public static String gerar(TIPO_INTEGRACAO tipoIntegracao, String conteudo) throws ValidacaoException
	{
		try
		{
			return getGenerator(tipoIntegracao).gerar(conteudo);
		}
		catch (ValidacaoException e) {
			throw new ValidacaoException(e);
		} 
		catch (Exception e)
		{
			LOG.error("Falha ao gerar o lote atraves do gerador escolhido, utilizando o gerador fallback", e);
			return geradorFallback.gerar(conteudo);
		}
	}

	private static NumeroLoteGenerator getGenerator(TIPO_INTEGRACAO tipoIntegracao)
	{
		for(NumeroLoteGenerator gerador : generators)
		{
			if(gerador.reconhece(tipoIntegracao))
				return gerador;
		}
		
		return geradorFallback;
	}
}
