/*
 * Holds an inutilização request: the integration configuration plus nNfIni, nNfFin, tpAmb, cUf,
 * ano, serie and justificativa. All are kept as raw strings with no parsing, so nNfIni is never
 * compared with nNfFin.
 */
package br.com.zenmeren.http.integrador.dto;

public class InutilizacaoDto
{
	private ConfiguracaoIntegradorHttpDTO config;
	
	/**
	 * Accessors capitalize the field's first letter as it stands, so nNfIni is reached through
	 * getNNfIni and setNNfIni, and cUf through getCUf.
	 */
	private String nNfIni;
	
	private String nNfFin;

	private String tpAmb;
	
	private String cUf;
	
	private String ano;
	
	private String serie;
	
	private String justificativa;	

	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}

	public void setConfig(ConfiguracaoIntegradorHttpDTO config) {
		this.config = config;
	}

	public String getNNfIni() {
		return nNfIni;
	}

	public void setNNfIni(String nNfIni) {
		this.nNfIni = nNfIni;
	}

	public String getNNfFin() {
		return nNfFin;
	}

	public void setNNfFin(String nNfFin) {
		this.nNfFin = nNfFin;
	}

	public String getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public String getCUf() {
		return cUf;
	}

	public void setCUf(String cUf) {
		this.cUf = cUf;
	}

	public String getAno() {
		return ano;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}
}
