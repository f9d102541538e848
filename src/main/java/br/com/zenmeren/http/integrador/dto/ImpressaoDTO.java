/*
 * Plain holder for a print request: integration configuration, content and a separator string,
 * each stored and returned as given with no checks or defaults.
 */
package br.com.zenmeren.http.integrador.dto;

public class ImpressaoDTO {
	
	private ConfiguracaoIntegradorHttpDTO config;
	
	private String conteudo;
	
	private String separador;
	
	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}
	
	public void setConfig(ConfiguracaoIntegradorHttpDTO config) {
		this.config = config;
	}
	
	public String getConteudo() {
		return conteudo;
	}
	
	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}
	
	public String getSeparador() {
		return separador;
	}
	
	public void setSeparador(String separador) {
		this.separador = separador;
	}
}
