/*
 * Prints text received by POST. The JSON body becomes an ImpressaoDTO. Its content is split on the
 * given separator into lines and followed by finishing line breaks. A print service is then chosen
 * and the text printed. The reply body is "true" on success, "false" on ImpressaoException, and a
 * message for any other exception. A service passed to the constructor replaces the one built from
 * configuration.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.http.integrador.dto.ImpressaoDTO;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressaoMultipla;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class TaskImpressaoTexto extends ServerTask {
	private static final Logger LOG = Logger.getLogger(TaskImpressaoTexto.class);

	private static final String SEPARADOR_PADRAO = "\n";
	/**
	 * Nine line breaks, appended after the content in both branches of the line formatting.
	 */
	private static final String LINHAS_FINALIZACAO = "\n\n\n\n\n\n\n\n\n";

	private static final String FALHA_AO_EXECUTAR_IMPRESSÃO_DO_CUPOM = "Falha ao executar impress\u00e3o do cupom";

	/**
	 * Null with the three-argument constructor. A new facade is then built for each request.
	 */
	private ServicoImpressaoFacade servicoImpressao;

    /**
     *
     * Construtor do metodo
     * @param req
     * @param resp
     * @param httpResponseHeaders
     */
    public TaskImpressaoTexto(Request req, Response resp, Map<Object, Object> httpResponseHeaders) {
    	this(req, resp, httpResponseHeaders, null);
    }

    /**
    *
    * construtor do metodo
    * @param req
    * @param resp
    * @param httpResponseHeaders
    * @param servicoImpressao
    */
	public TaskImpressaoTexto(Request req, Response resp, Map<Object, Object> httpResponseHeaders,
			ServicoImpressaoFacade servicoImpressao) {
		super(req, resp, httpResponseHeaders);
		this.servicoImpressao = servicoImpressao;
	}

    @Override
    public void handleGet() {
    	gravarResponseFalha("Metodo HTTP Get nao aceito");
    }

	@Override
	public void handlePost() {
		try {
			executarImpressao();
		} catch (Exception e) {
			// Reached by parse errors, a non-numeric series, null content with a custom separator,
			// and IOException from reading the body.
			LOG.error(FALHA_AO_EXECUTAR_IMPRESSÃO_DO_CUPOM, e);
			gravarResponseFalha(new StringBuilder(FALHA_AO_EXECUTAR_IMPRESSÃO_DO_CUPOM).append(": ")
					.append(e.getMessage()).toString());
		}
	}

	@Override
	public String getMensagemErroRequisicao() {
		return FALHA_AO_EXECUTAR_IMPRESSÃO_DO_CUPOM;
	}

	private void executarImpressao() throws IOException {
		ImpressaoDTO impressaoDTO = extrairConteudoRequisicao();
		String conteudoImpressao = getConteudoImpressaoSeparadoPorLinhas(impressaoDTO);

		ServicoImpressaoFacade servico = criarServicoImpressao(impressaoDTO);

		try {
			servico.imprimir(conteudoImpressao);
			// The reply body is the literal text "true". Failure gives "false".
			gravarResponseSucesso(Boolean.TRUE.toString());
		} catch (ImpressaoException e) {
			gravarResponseFalha(Boolean.FALSE.toString());
			LOG.error(FALHA_AO_EXECUTAR_IMPRESSÃO_DO_CUPOM, e);
		}
	}

	/**
	 *
	 * cria servico de impressao com base na configuracao e caso haja um servico ja entregue a classe, o
	 * mesmo e usado
	 *
	 * @param impressaoDTO
	 * @return
	 */
	protected ServicoImpressaoFacade criarServicoImpressao(ImpressaoDTO impressaoDTO){
		if (servicoImpressao == null) {
			// With this flag on, a printer configured for the emitter's CNPJ and series is tried
			// first. NoSuchElementException means none is configured, and the default printer
			// configuration is used.
			if (MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE)) {
				String cnpjString = impressaoDTO.getConfig().getEmitCpfCnpj();
				String serieString = impressaoDTO.getConfig().getSerie();
				UCpfCnpj cnpj = new UCpfCnpj(cnpjString);
				// A null or non-numeric series throws NumberFormatException, which is not caught
				// here. This only happens when the flag is on.
				int serie = Integer.parseInt(serieString);
				try {
					return new ServicoImpressaoFacade(PerifericoConfigImpressaoMultipla.getInstance(cnpj, serie), false, false);
				} catch (NoSuchElementException ex) {
					LOG.trace("Nenhuma impressora por numero e serie configurada.", ex);
				}
			}
			return new ServicoImpressaoFacade(PerifericoConfigImpressao.getInstance(), false, false);
		}

		return servicoImpressao;
	}

	private ImpressaoDTO extrairConteudoRequisicao() throws IOException {
		String conteudo = req.getContent();
		// Logs the full request body at info level before parsing.
		LOG.info(conteudo);
		Gson gson = new Gson();
		return gson.fromJson(conteudo, ImpressaoDTO.class);
	}

	private String getConteudoImpressaoSeparadoPorLinhas(ImpressaoDTO impressaoDTO) {
		String conteudo = impressaoDTO.getConteudo();
		String separador = impressaoDTO.getSeparador();

		// A null or empty separator, or "\n", keeps the content whole. Null content then prints as
		// the text "null".
		if (StringUtils.isEmpty(separador) || SEPARADOR_PADRAO.equals(separador)) {
			return new StringBuilder(String.valueOf(conteudo)).append(LINHAS_FINALIZACAO).toString();
		}

		StringBuilder conteudoFormatado = new StringBuilder();
		// The separator is quoted, so "|" or "." splits on that character alone. String.split drops
		// trailing empty pieces: "A;B;;" with ";" gives "A\nB\n" before the finishing lines. Null
		// content fails here and is reported by handlePost.
		for (String stringSeparada : conteudo.split(Pattern.quote(separador))) {
			// With ";" as separator, "A;B" becomes "A\nB\n", then the finishing lines.
			conteudoFormatado.append(stringSeparada).append(SEPARADOR_PADRAO);
		}
		conteudoFormatado.append(LINHAS_FINALIZACAO);
		return conteudoFormatado.toString();
	}

	@Override
	public String getAllowedMethods() {
		return "POST, OPTIONS";
	}
}
