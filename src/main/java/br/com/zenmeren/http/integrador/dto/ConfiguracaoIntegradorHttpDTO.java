package br.com.zenmeren.http.integrador.dto;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * The "config" object of every request body: the integration type and the emitter's data.
 */
public class ConfiguracaoIntegradorHttpDTO
{
	private String integracao;

	private String emitCpfCnpj;

	private String serie;

	private String idPDV;

	private String vendaId;

	public String getIntegracao() {
		return integracao;
	}

	public String getEmitCpfCnpj() {
		return emitCpfCnpj;
	}

	public UCpfCnpj getEmitCpfCnpjType() {
		return new UCpfCnpj(emitCpfCnpj);
	}

	public String getSerie() {
		return serie;
	}

	public String getIdPDV() {
		return idPDV;
	}

	public String getVendaId() {
		return vendaId;
	}
}
