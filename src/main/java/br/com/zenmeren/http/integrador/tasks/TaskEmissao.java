/*
 * Accepts an emission request by POST and queues it as a file. The body is parsed only to learn
 * the integration type. That type and the raw body then yield the batch number. If the output
 * folder already holds the response file for that batch, the reply gives that name and nothing is
 * written. Otherwise the unchanged body is saved in the input folder under the batch's input name,
 * and the reply names the response file to watch. The duplicate check finds a prior response only
 * when gerar gives the same number as before.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.http.integrador.WatchFile;
import br.com.zenmeren.http.integrador.dto.EmissaoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.geradorLote.NumeroLoteProvider;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.ValidacaoException;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class TaskEmissao extends ServerTask {
	private static final String MENSAGEM_ERRO_SALVAR_ARQUIVO = "Falha ao salvar o arquivo para emissao";
	private static final String MENSAGEM_ERRO_CONTEUDO_DA_REQUISICAO = "Falha ao obter o conteudo da requisicao";
	private static final Logger LOG = Logger.getLogger(TaskEmissao.class);

	private final String pastaEntrada;
	private final String pastaSaida;

	/**
	 * Not final, unlike the cancellation task: it is derived from the request and stays null until
	 * handlePost sets it.
	 */
	private String numeroLote;
	private TIPO_INTEGRACAO tipoIntegracao;

	/**
	 *
	 * Construtor do metodo
	 * @param req
	 * @param resp
	 * @param pastaEntrada
	 * @param pastaSaida
	 * @param httpResponseHeaders
	 */
	public TaskEmissao(Request req, Response resp, String pastaEntrada,  String pastaSaida,
						Map<Object, Object> httpResponseHeaders) {
    	super(req, resp, httpResponseHeaders);
        this.pastaEntrada = pastaEntrada;
        this.pastaSaida = pastaSaida;
    }

    @Override
    public void handleGet() {
    	gravarResponseFalha("Metodo HTTP Get nao aceito");
    }

    @Override
    public void handlePost() {
    	String conteudo;

    	try {
    		// The body string, not the parsed DTO, is what gets saved, so the input file holds
    		// exactly what was posted.
    		conteudo = req.getContent();
    		EmissaoDTO emissao = new Gson().fromJson(conteudo, EmissaoDTO.class);
    		tipoIntegracao = TIPO_INTEGRACAO.getTipoIntegracao(emissao.getConfig().getIntegracao());
    		numeroLote = NumeroLoteProvider.gerar(tipoIntegracao, conteudo);
    	} catch (IOException | ValidacaoException e) {
			LOG.error(MENSAGEM_ERRO_CONTEUDO_DA_REQUISICAO, e);
			gravarResponseFalha(new StringBuilder(MENSAGEM_ERRO_CONTEUDO_DA_REQUISICAO)
					.append(". ").append(e.getMessage()).toString());
			return;
		}

    	// Checked before writing, so a repeated batch does not get a second input file.
    	if (jaExisteArquivoDeRespostaAnterior()) {
    		gravarResponseSucesso(getNomeArquivoResposta());
    		LOG.info(new StringBuilder("Resposta encontrada para uma emissao anterior, devolvendo arquivo para acompanhamento : ")
    										.append(getNomeArquivoResposta())
    										.toString());
    		return;
    	}

    	// emitirNota writes its own failure reply, so this method only stops.
    	if (!emitirNota(conteudo)) {
    		return;
    	}

    	gravarResponseSucesso(getNomeArquivoResposta());
    }

	@Override
	public String getMensagemErroRequisicao() {
		return "Falha ao processar requisicao de emissao de lote";
	}

	/**
	 * respostas anteriores ja devem ter sido processadas, logo so precisam devolver o nome do arquivo
	 * para acompanhamento
	 *
	 * @return
	 */
	private boolean jaExisteArquivoDeRespostaAnterior() {
		String nomeArquivoResposta = getNomeArquivoResposta();
		// Looks in the output folder, not the input folder, under the name built from the response
		// pattern.
		return WatchFile.arquivoExiste(pastaSaida, nomeArquivoResposta);
	}

	/**
	 * Salva o arquivo para emissao da nota fiscal
	 * @param conteudo
	 * @return
	 */
	private boolean emitirNota(String conteudo) {
		try {
			File file = Paths.get(pastaEntrada, getNomeArquivoEmissao()).toFile();
			Arquivo.salvarArquivo(file, conteudo);
		} catch (IOException e) {
			LOG.error(MENSAGEM_ERRO_SALVAR_ARQUIVO, e);
    		gravarResponseFalha(MENSAGEM_ERRO_SALVAR_ARQUIVO);
    		return false;
		}
		return true;
	}

	private String getNomeArquivoEmissao() {
		// MessageFormat puts numeroLote in place of {0} in the type's input pattern.
		return MessageFormat.format(tipoIntegracao.getNomeArquivoEntrada(), numeroLote);
	}

	private String getNomeArquivoResposta() {
		// Used both for the duplicate check and for the success reply, so both point to the same
		// file.
		return MessageFormat.format(tipoIntegracao.getNomeArquivoSaida(), numeroLote);
	}

	@Override
	public String getAllowedMethods() {
		return "POST, OPTIONS";
	}
}
