/*
 * Takes a JSON POST body with an access key and writes a two-line print request, named
 * impressao-{batch}.txt, into the input folder. It then answers "true". The printer name comes
 * either from a single configured printer or from a per-CNPJ/series lookup, depending on an
 * MTPConfig flag. Body read errors, invalid JSON, a null DTO and a blank key are each rejected
 * before any file is touched.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.http.integrador.dto.ReimpressaoDTO;
import br.com.zenmeren.http.integrador.geradorLote.NumeroLoteProvider;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressaoMultipla;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class TaskReimpressao extends ServerTask {

	private static final Logger LOG = Logger.getLogger(TaskReimpressao.class);

	private static final String NOME_ARQUIVO_ENTRADA = "impressao-{0}.txt";
	private static final String MENSAGEM_ERRO_EXTRACAO = "Falha ao extrair o conteudo da requisicao";
	private static final String MENSAGEM_ERRO_MENSAGEM_INVALIDA = "Conteudo da requisicao nao esta em um formato valido";
	private static final String MENSAGEM_ERRO_SALVAR_ARQUIVO = "Erro ao salvar o arquivo solicitado";

	private final String pastaEntrada;
	private final String numeroLote;
	private MTPConfig config;

	public TaskReimpressao(Request request, Response response, String pastaEntrada,
			Map<Object, Object> httpResponseHeaders) {
		super(request, response, httpResponseHeaders);
		this.pastaEntrada = pastaEntrada;
		this.numeroLote = NumeroLoteProvider.gerar();
		// The default configuration is always loaded first; the five-argument constructor then
		// replaces it with the given config.
		this.config = MTPConfig.getInstancePadrao();
	}

	public TaskReimpressao(Request request, Response response, String pastaEntrada,
			Map<Object, Object> httpResponseHeaders, MTPConfig config) {
		this(request, response, pastaEntrada, httpResponseHeaders);
		this.config = config;
	}

	/**
	 * Não aceita metódo HTTP GET.
	 */
	@Override
	public void handleGet() {
		gravarResponseFalha("Metodo HTTP Get nao aceito");
	}

	/**
	 * Obtém o conteudo da mensagem e solicita a reimpressão
	 */
	@Override
	public void handlePost() {
		String conteudo;
		try {
			conteudo = req.getContent();
			LOG.info(conteudo);
		} catch (IOException e) {
			LOG.error(MENSAGEM_ERRO_EXTRACAO, e);
			gravarResponseFalha(MENSAGEM_ERRO_EXTRACAO);
			return;
		}
		ReimpressaoDTO reimpressaoDTO;
		try {
			// Any exception from Gson is treated as an invalid format, not only syntax errors.
			reimpressaoDTO = new Gson().fromJson(conteudo, ReimpressaoDTO.class);
		} catch (Exception e) {
			LOG.error(MENSAGEM_ERRO_MENSAGEM_INVALIDA, e);
			gravarResponseFalha(MENSAGEM_ERRO_MENSAGEM_INVALIDA);
			return;
		}
		// An empty or "null" body parses to null.
		if (reimpressaoDTO == null) {
			gravarResponseFalha(MENSAGEM_ERRO_MENSAGEM_INVALIDA);
			return;
		}
		// Whitespace-only keys are rejected as well as empty ones.
		if (StringUtils.isBlank(reimpressaoDTO.getChaveAcesso())) {
			LOG.error("Nenhuma chave de acesso informada para a reimpressao");
			gravarResponseFalha("Nenhuma chave de acesso informada para a reimpressao");
			return;
		}
		solicitarReimpressao(reimpressaoDTO);
	}

	@Override
	public String getMensagemErroRequisicao() {
		return "Falha ao tratar requisicao de reimpressao";
	}

	/**
	 * Faz a gravação no arquivo de reimpressao
	 */
	private void solicitarReimpressao(ReimpressaoDTO reimpressaoDTO) {
		try {
			// The path is computed before the content, but salvarArquivo runs only after
			// getConteudoReimpressao returns, so a failed printer lookup writes nothing.
			final File file = Paths.get(pastaEntrada, getNomeArquivoReimpressao()).toFile();
			Arquivo.salvarArquivo(file, getConteudoReimpressao(reimpressaoDTO));
			gravarResponseSucesso("true");
		} catch (IOException e) {
			LOG.error("Erro ao salvar o arquivo solicitado", e);
			gravarResponseFalha("Erro ao salvar o arquivo solicitado");
		} catch (IllegalArgumentException e) {
			LOG.error(e);
			gravarResponseFalha(e.getMessage());
		}
	}

	/**
	 * Monta o conteudo presente no arquivo de reimpressão
	 */
	private String getConteudoReimpressao(ReimpressaoDTO reimpressaoDTO) {
		// With printer "P1" and key K, the content is "IMPRESSORA_PADRAO;P1\nK;P1\n": the
		// default-printer line first, then the key bound to the same printer.
		StringBuilder sb = new StringBuilder();
		String nomeImpressora = getNomeImpressora(reimpressaoDTO);
		sb.append("IMPRESSORA_PADRAO;").append(nomeImpressora).append("\n");
		sb.append(reimpressaoDTO.getChaveAcesso()).append(";").append(nomeImpressora).append("\n");
		return sb.toString();
	}

	/**
	 * De acordo com a variavel de configuracao, obtém o nome da impressora
	 */
	private String getNomeImpressora(ReimpressaoDTO reimpressaoDTO) {
		String nomeImpressora;
		// When the flag is on, the printer is looked up by the emitter CNPJ and a series taken
		// from the access key.
		if (config.getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE)) {
			UCpfCnpj cnpj = reimpressaoDTO.getConfig().getEmitCpfCnpjType();
			ChaveAcesso chave = new ChaveAcesso(reimpressaoDTO.getChaveAcesso());
			Integer serie = chave.getSerie();
			// For SAT CF-e keys, the configured PDV id replaces the key's series in the lookup.
			if (chave.getModelo().equals(MODELO_ME.SAT_CFE)) {
				serie = new Integer(reimpressaoDTO.getConfig().getIdPDV());
			}
			final PerifericoConfigImpressao pci = PerifericoConfigImpressaoMultipla.getInstance(cnpj, serie);
			nomeImpressora = pci.getImpressoraNormal().getNomeImpressora();
		} else {
			nomeImpressora = config.getString(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL);
		}
		// Both branches end here, so a missing printer in either mode fails the request, not just
		// one of them.
		if (StringUtils.isBlank(nomeImpressora)) {
			throw new IllegalArgumentException("Nenhuma impressora identificada.");
		}
		return nomeImpressora;
	}

	private String getNomeArquivoReimpressao() {
		// For example, a numeroLote of "123" produces "impressao-123.txt".
		return MessageFormat.format(NOME_ARQUIVO_ENTRADA, numeroLote);
	}

	/**
	 * Se o metodo possui a capacidade de realizar requisição de determinado metodo.<br>
	 * No caso desse metodo aceita apenas POST e OPTIONS.
	 */
	@Override
	public String getAllowedMethods() {
		return "POST, OPTIONS";
	}

}
