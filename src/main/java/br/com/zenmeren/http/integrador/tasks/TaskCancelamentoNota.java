/*
 * Turns a POST request into a cancellation file for a fiscal note. The JSON body becomes a
 * CancelamentoDTO, which must carry an access key and a justification. The integration type then
 * picks the format: an event XML for the two XML SEFAZ types, a TXT converted to XML for CF-e, and
 * the plain TXT for every other type. The file is saved in the input folder, and the reply names
 * the response file to follow. One batch number, generated when the task is built, fills both file
 * names and the content, so each task is one batch. GET is refused.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.http.integrador.dto.CancelamentoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.geradorLote.NumeroLoteProvider;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCancelamentoTXT;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlEventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.XmlNFeWrapperFactory;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 *
 * Task HTTP responsavel pelo cancelamento de notas fiscais
 */
public class TaskCancelamentoNota extends ServerTask {
	private static final Logger LOG = Logger.getLogger(TaskCancelamentoNota.class);
	/**
	 * Written as the fifth field of the B line in the TXT layout. The XML path does not use it.
	 */
	private static final String CODIGO_EVENTO_CANCELAMENTO = "110111";
	/**
	 * The key for the emitter's state, read from the fixed data in the emitter's MTPConfig. Only
	 * the TXT path uses it, since the XML path takes the state from the access key.
	 */
	private static final String CHAVE_UF_DADOS_FIXOS = "EMIT_ENDER_SIGLA_UF";

	private final String pastaEntrada;
	/**
	 * Final and set once in the constructor, so the input name, the response name and the batch
	 * field inside the content all agree.
	 */
	private final String numeroLote;

	/**
	 * Filled by iniciarProcessoDeCancelamento, or through the setter, before either builder runs.
	 * The builders read it without a null check.
	 */
	private CancelamentoDTO cancelamentoDTO;
	/**
	 * Must be set before construirArquivoCancelamentoTXTSP's callers or either file-name method
	 * run, because those methods call it directly.
	 */
	private TIPO_INTEGRACAO tipoIntegracao;

    /**
     * Construtor do metodo
     * @param req
     * @param resp
     * @param pastaEntrada
     * @param httpResponseHeaders
     */
    public TaskCancelamentoNota(Request req, Response resp, String pastaEntrada,
    		Map<Object, Object> httpResponseHeaders) {
    	super(req, resp, httpResponseHeaders);
        this.pastaEntrada = pastaEntrada;
        this.numeroLote = NumeroLoteProvider.gerar();
    }

    @Override
    public void handleGet() {
    	gravarResponseFalha("Metodo HTTP Get nao aceito");
    }

	@Override
	public void handlePost() {
		iniciarProcessoDeCancelamento();
	}

	/**
	 * gerencia o processo de cancelamento da nota
	 */
	private void iniciarProcessoDeCancelamento() {
		try {
			LOG.debug(new StringBuilder("Conteudo da requisicao recebida :").append(req.getContent()).toString());
			// An empty body makes Gson return null, and a body without config makes getConfig()
			// return null. Either case fails at the next line and ends in the generic catch.
			cancelamentoDTO = new Gson().fromJson(req.getContent(), CancelamentoDTO.class);
			tipoIntegracao = TIPO_INTEGRACAO.getTipoIntegracao(cancelamentoDTO.getConfig().getIntegracao());

			// isBlank also rejects whitespace-only values. Both checks run before any content is
			// built or any file is written, so a rejected request leaves nothing in the input
			// folder.
			if(StringUtils.isBlank(cancelamentoDTO.getChaveAcesso())){
				String mensagemRejeicao = "Requisicao de cancelamento invalida, chave de acesso nao informada";
				gravarResponseFalha(mensagemRejeicao);
				LOG.debug(mensagemRejeicao);
				return;
			}

			if(StringUtils.isBlank(cancelamentoDTO.getJustificativa())) {
				String mensagemRejeicao = "Requisicao de cancelamento invalida, justificativa nao informada";
				gravarResponseFalha(mensagemRejeicao);
				LOG.debug(mensagemRejeicao);
				return;
			}

			// The content is built before the path is computed and saved, so a build failure
			// writes no file.
			String arquivoCancelamento = construirArquivoCancelamento();
			File file = Paths.get(pastaEntrada, getNomeArquivoCancelamento()).toFile();
			Arquivo.salvarArquivo(file, arquivoCancelamento);
			// The reply names the response file the type's pattern expects for this batch, not the
			// file just written.
			gravarResponseSucesso(getNomeArquivoRespostaCancelamento());
		} catch (IOException e) {
			LOG.error("problema ao acessar os arquivos", e);
			gravarResponseFalha("problema ao acessar os arquivos");
		} catch (Exception e) {
			LOG.error("Falha ao solicitar cancelamento", e);
			gravarResponseFalha(new StringBuilder("Falha ao solicitar cancelamento: ")
									.append(e.getMessage()).toString());
		}
	}

	/**
	 * gera o conteudo do arquivo de cancelamento de acordo com o tipo de integracao encontrado na requisicao
	 * @return
	 * @throws ConversaoException
	 */
	private String construirArquivoCancelamento() throws ConversaoException {
		// Enum identity checks. A type matching none of the three branches gets the plain TXT.
		if (tipoIntegracao == TIPO_INTEGRACAO.NFE_XML_SEFAZ ||
			tipoIntegracao == TIPO_INTEGRACAO.NFCE_XML_SEFAZ) {

			return contruirArquivoCancelamentoNfeXmlSefaz();
		}

		// CF-e: gera o txt e converte para xml
		else if (tipoIntegracao == TIPO_INTEGRACAO.CFE_XML_SEFAZ){
			String arqCancTxtSp = construirArquivoCancelamentoTXTSP();
			return ConversorCFeSatCancelamentoTXT.getInstance(null)
												 .converterTxtSPEmXMLCancelamento(arqCancTxtSp);
		}

		return construirArquivoCancelamentoTXTSP();
	}

	String contruirArquivoCancelamentoNfeXmlSefaz(){

		// The protocol is required only on this path. A failure writes a response and throws, and
		// the throw then reaches the generic catch in iniciarProcessoDeCancelamento, whose answer is
		// not written over the first.
		validarRequisicaoXmlSefaz();

		// The emitter's CPF/CNPJ picks the per-emitter MTPConfig, and its environment goes into
		// the event.
		UCpfCnpj cnpj = new UCpfCnpj(cancelamentoDTO.getConfig().getEmitCpfCnpj());

		MTPConfig configCnpj = MTPConfig.getInstance(cnpj);

		TIPO_AMBIENTE tpAmb = configCnpj.getAmbiente();

		ChaveAcesso chaveAcesso =  new ChaveAcesso(cancelamentoDTO.getChaveAcesso());

		// The state here comes from the access key, unlike the TXT path, which reads it from
		// configuration.
		UF uf = chaveAcesso.getUfEmitente();

		// The event time is the moment the content is built, not a value from the request.
		Date dhEvento = new Date();
		// Fixed at 1, so every request builds the first cancellation event of the note.
		int nSeqEvento = 1;
		// The latest NF-e event version is used for both the NF-e and NFC-e XML types.
		VERSAO_ME versao = VERSAO_ME.getUltimaVersao(MODELO_ME.NFE, OPERACAO.EVENTO);
		String xJust = cancelamentoDTO.getJustificativa();
		String nProt = cancelamentoDTO.getProtocolo();

		IXmlEventoNFe evento = XmlNFeWrapperFactory.getInstance()
				.getXmlEventoCancNFe(numeroLote, uf, tpAmb, cnpj, chaveAcesso,
						dhEvento, nSeqEvento, versao, xJust, nProt);
		return evento.getXmlText(true);
	}

	/**
	 * Uses isEmpty, so whitespace passes here. In the normal flow the key has already passed the
	 * stricter isBlank check, so in practice only the protocol check can fail.
	 */
	private void validarRequisicaoXmlSefaz(){
		if(StringUtils.isEmpty(cancelamentoDTO.getChaveAcesso())){
			String msg = "Chave de Acesso invalida";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		}

		if(StringUtils.isEmpty(cancelamentoDTO.getProtocolo())){
			String msg = "Numero de Protocolo invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * gera o arquivo de cancelamento no formato txt
	 * @return
	 */
	String construirArquivoCancelamentoTXTSP()
	{
		UCpfCnpj cnpj = new UCpfCnpj(cancelamentoDTO.getConfig().getEmitCpfCnpj());
	    MTPConfig configCNPJ = MTPConfig.getInstance(cnpj);

		String uf = configCNPJ.getString(CHAVE_UF_DADOS_FIXOS);

		// A missing state throws. The generic catch turns this into a reply that starts with
		// "Falha ao solicitar cancelamento: ".
		if(StringUtils.isEmpty(uf)){
			throw new IllegalArgumentException("UF n\u00e3o definida nos dados fixos");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("EVENTO|1|").append("\n");
		// The A line carries the version field and this task's batch number, so the content
		// matches the file name.
		sb.append("A|1.00|").append(numeroLote).append("|").append("\n");

		// a sigla da UF e convertida para o codigo IBGE
		sb.append("B|").append(UF.fromSigla(uf).getCodIbge()).append("|");
		// With the state code, environment and key, the B line reads B|code|env|key||event||| with
		// three empty fields.
		sb.append(configCNPJ.getAmbiente().getValue()).append("|");
		sb.append(valorCampo(cancelamentoDTO.getChaveAcesso())).append("|");
		sb.append("|").append(CODIGO_EVENTO_CANCELAMENTO).append("|");
		sb.append("|");
		sb.append("|").append("\n");

		sb.append("B02|").append(valorCampo(cancelamentoDTO.getConfig().getEmitCpfCnpj())).append("|").append("\n");
		sb.append("C|Cancelamento").append("\n");

		// A null protocol is not rejected on this path. valorCampo writes it as the text "null".
		sb.append("C02|").append(valorCampo(cancelamentoDTO.getProtocolo())).append("|");
		sb.append(valorCampo(cancelamentoDTO.getJustificativa())).append("|").append("\n");

		// The D line ends without a trailing pipe or newline. A null recipient document is written
		// as "null".
		sb.append("D|").append(valorCampo(cancelamentoDTO.getConfig().getIdPDV())).append("|");
		sb.append(valorCampo(cancelamentoDTO.getCpfCnpjDestinatario()));

		return sb.toString();
	}

	/**
	 * String.valueOf turns null into "null". Each pipe, CR and LF becomes one space, so a value
	 * cannot break a field or a line. For example, "a|b\nc" becomes "a b c".
	 */
	private static String valorCampo(Object valor) {
		return StringUtils.replaceChars(String.valueOf(valor), "|\r\n", "   ");
	}

	private String getNomeArquivoCancelamento() {
		// MessageFormat puts numeroLote in place of {0} in the type's cancellation input pattern.
		return MessageFormat.format(tipoIntegracao.getNomeArquivoEntradaParaCancelamento(), numeroLote);
	}

	private String getNomeArquivoRespostaCancelamento() {
		// Same substitution in the type's cancellation output pattern. The reply hands this name
		// back to the caller.
		return MessageFormat.format(tipoIntegracao.getNomeArquivoSaidaParaCancelamento(), numeroLote);
	}

	@Override
	public String getMensagemErroRequisicao() {
		return "Falha ao tratar requisicao de cancelamento";
	}

	void setCancelamentoDTO(CancelamentoDTO cancelamentoDTO) {
		this.cancelamentoDTO = cancelamentoDTO;
	}

	CancelamentoDTO getCancelamentoDTO() {
		return cancelamentoDTO;
	}

	/**
	 * @return the numeroLote
	 */
	String getNumeroLote() {
		return numeroLote;
	}

	@Override
	public String getAllowedMethods() {
		// GET is still routed to handleGet, which only answers with a failure.
		return "POST, OPTIONS";
	}

}
