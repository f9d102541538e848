/*
 * Holds a reprint request: the integration configuration and one chaveAcesso string, both stored
 * and returned unchanged.
 */
package br.com.zenmeren.http.integrador.dto;

public class ReimpressaoDTO
{
	private ConfiguracaoIntegradorHttpDTO config;
	
	private String chaveAcesso;

	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}

	public void setConfig(ConfiguracaoIntegradorHttpDTO config) {
		this.config = config;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}
	
}
