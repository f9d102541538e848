package br.com.zenmeren.http.integrador.dto;

/**
 * Cancellation request holding the integrator configuration and the note's data, stored as given.
 */
public class CancelamentoDTO
{
	private ConfiguracaoIntegradorHttpDTO config;

	private String chaveAcesso;

	private String justificativa;

	private String protocolo;

	private String cpfCnpjDestinatario;

	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public String getCpfCnpjDestinatario() {
		return cpfCnpjDestinatario;
	}
}
