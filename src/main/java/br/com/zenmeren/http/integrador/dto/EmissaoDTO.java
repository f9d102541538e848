/*
 * Holds an emission request's integration configuration and its URL-encoded content, and offers a
 * decoded view of that content.
 */
package br.com.zenmeren.http.integrador.dto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class EmissaoDTO
{
	private static final String CODIFICACAO_CONTEUDO = "UTF-8";
	private static final Logger LOG = Logger.getLogger(EmissaoDTO.class);
	
	private ConfiguracaoIntegradorHttpDTO config;
	
	private String conteudo;
	
	public ConfiguracaoIntegradorHttpDTO getConfig()
	{
		return config;
	}

	public void setConfig(ConfiguracaoIntegradorHttpDTO config)
	{
		this.config = config;
	}

	public String getConteudo()
	{
		return conteudo;
	}
	
	/**
	 * Decodes as UTF-8, so "+" becomes a space and each %XX becomes a byte; "a%7Cb+c" gives "a|b
	 * c". A rejected charset is logged and yields "" rather than an exception.
	 */
	public String getConteudoDecodificado()
	{
		try
		{
			return URLDecoder.decode(conteudo, CODIFICACAO_CONTEUDO);
		}
		catch (UnsupportedEncodingException e)
		{
			LOG.error("Falha ao converter o conteudo para " + CODIFICACAO_CONTEUDO, e);			
		}
		
		return "";
	}

	public void setConteudo(String conteudo)
	{
		this.conteudo = conteudo;
	}
	
}
