/*
 * Turns a JSON POST body into a request to void a range of document numbers and saves it as a file
 * in the input folder. The body is parsed into a DTO, and the DTO's integration type picks both
 * the file name pattern and the content format: a pipe-separated TXT line or a SEFAZ NF-e XML. A
 * batch number is generated once per task and fills the file name, so every file written by one
 * instance gets the same name. Parse, validation and build errors are stopped before anything is
 * written, and write errors are handled separately.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.http.integrador.dto.InutilizacaoDto;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.geradorLote.NumeroLoteProvider;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlInutDFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class TaskInutilizacao extends ServerTask {
	private static final Logger LOG = Logger.getLogger(TaskInutilizacao.class);

	/**
	 * Folder where the built file is saved; the file name is resolved against it with Paths.get.
	 */
	private final String pastaEntrada;
	private final String numeroLote;
	private InutilizacaoDto inutilizacaoDto;
	private TIPO_INTEGRACAO tipoIntegracao;

	public TaskInutilizacao(Request request, Response response, String pastaEntrada,
			Map<Object, Object> httpResponseHeaders) {
		super(request, response, httpResponseHeaders);
		this.pastaEntrada = pastaEntrada;
		// Generated in the constructor, so getNomeArquivoEntrada returns the same name on every
		// call for this instance.
		this.numeroLote = NumeroLoteProvider.gerar();
	}

	@Override
	public void handleGet() {
		gravarResponseFalha("Método de HTTP GET não suportado.");
	}

	@Override
	public void handlePost() {
		inicializarMontagemArquivoInutilizacao();
	}

	@Override
	public String getMensagemErroRequisicao() {
		return "Falha ao tratar requisicao de acompanhamento de pedido";
	}

	@Override
	public String getAllowedMethods() {
		return "POST";
	}

	/**
	 * These package-private accessors let same-package code set the state that
	 * construirArquivoInutilizacao reads without going through handlePost.
	 */
	InutilizacaoDto getInutilizacaoDto() {
		return inutilizacaoDto;
	}

	void setInutilizacaoDto(InutilizacaoDto inutilizacaoDto) {
		this.inutilizacaoDto = inutilizacaoDto;
	}

	public TIPO_INTEGRACAO getTipoIntegracao() {
		return tipoIntegracao;
	}

	public void setTipoIntegracao(TIPO_INTEGRACAO tipoIntegracao) {
		this.tipoIntegracao = tipoIntegracao;
	}

	private void inicializarMontagemArquivoInutilizacao() {
		LOG.info("Inicializando montagem do arquivo de inutilizacao");
		final String nomeArquivo;
		final String conteudoArquivo;
		final File arquivo;
		try {
			LOG.info("Convertendo JSON recebido na requisicao em DTO");
			inutilizacaoDto = new Gson().fromJson(req.getContent(), InutilizacaoDto.class);
			// tipoIntegracao must be assigned before the next two calls, because
			// getNomeArquivoEntrada and construirArquivoInutilizacao both read it.
			tipoIntegracao = TIPO_INTEGRACAO.getTipoIntegracao(inutilizacaoDto.getConfig().getIntegracao());
			nomeArquivo = getNomeArquivoEntrada();
			conteudoArquivo = construirArquivoInutilizacao();
			arquivo = Paths.get(pastaEntrada, nomeArquivo).toFile();
		} catch (JsonSyntaxException | IOException e) {
			LOG.error("Falha na conversao do JSON recebido na requisicao", e);
			gravarResponseFalha(new StringBuilder("Falha na conversao do JSON recebido na requisicao")
					.append(e.getMessage()).toString());
			return;
		} catch (IllegalArgumentException | UnsupportedOperationException e) {
			LOG.error(e.getMessage(), e);
			gravarResponseFalha(e.getMessage());
			return;
		}
		// Reached only when the name, content and path were all built, so a failed build leaves no
		// partial file.
		try {
			LOG.info(String.format("Tentando salvar arquivo com nome %s no diretorio %s", nomeArquivo, pastaEntrada));
			Arquivo.salvarArquivo(arquivo, conteudoArquivo);
		} catch (IOException e) {
			LOG.error("Falha ao salvar arquivo na pasta de entrada", e);
			gravarResponseFalha(new StringBuilder("Falha ao salvar arquivo na pasta de entrada:").append(e.getMessage())
					.toString());
			return;
		}
		// On success, the response carries the generated file name.
		gravarResponseSucesso(nomeArquivo);
	}

	String construirArquivoInutilizacao() {
		// YREST_TINC and both NFC-e types share the TXT SP layout, and only NFE_XML_SEFAZ produces
		// XML.
		switch (tipoIntegracao) {
		case YREST_TINC:
		case NFCE_XML_OOBJ:
		case NFCE_XML_SEFAZ:
			return construirArquivoInutilizacaoTxtSp();
		case NFE_XML_SEFAZ:
			return construirArquivoInutilizacaoNfeXmlSefaz();
		default:
			throw new UnsupportedOperationException("Inutilizacao para esse tipo de integracao nao implementado");
		}
	}

	private String construirArquivoInutilizacaoNfeXmlSefaz() {
		// Validation runs first so the parseInt and valueOf conversions below receive fields that
		// NumberUtils accepted.
		validarRequisicaoXmlSefaz();
		UF uf = UF.fromCodigo(inutilizacaoDto.getCUf());
		// The model is always NF-e here, whatever the request contains.
		MODELO_ME modelo = MODELO_ME.NFE;
		String ano = inutilizacaoDto.getAno();
		UCpfCnpj cnpj = new UCpfCnpj(inutilizacaoDto.getConfig().getEmitCpfCnpj());
		Integer serie = Integer.valueOf(inutilizacaoDto.getSerie());
		Integer nIni = Integer.valueOf(inutilizacaoDto.getNNfIni());
		Integer nFim = Integer.valueOf(inutilizacaoDto.getNNfFin());
		TIPO_AMBIENTE tpAmb = TIPO_AMBIENTE.fromValue(inutilizacaoDto.getTpAmb());
		String xJust = inutilizacaoDto.getJustificativa();
		IXmlInutDFe inut = XmlWrapperFactory.getInstance().getXmlInutDFe(modelo, uf, ano, cnpj, serie, nIni, nFim,
				tpAmb, xJust);
		// The XML text comes from the wrapper produced by XmlWrapperFactory.
		return inut.getXmlText(true);
	}

	private void validarRequisicaoXmlSefaz() {
		// The checks run in a fixed order and only the first failing field is reported. Each
		// failure passes its message to gravarResponseFalha and then throws
		// IllegalArgumentException, which the caller catches.
		if (!NumberUtils.isCreatable(inutilizacaoDto.getCUf())
				|| !UF.isCodigoValido(Integer.parseInt(inutilizacaoDto.getCUf()))) {
			String msg = "Codigo da UF invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (!NumberUtils.isCreatable(inutilizacaoDto.getAno())) {
			String msg = "Ano invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (StringUtils.isEmpty(inutilizacaoDto.getConfig().getEmitCpfCnpj())
				|| !UCpfCnpj.isValidCNPJ(inutilizacaoDto.getConfig().getEmitCpfCnpj())) {
			String msg = "CNPJ invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (!NumberUtils.isCreatable(inutilizacaoDto.getSerie())) {
			String msg = "Serie invalida";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (!NumberUtils.isCreatable(inutilizacaoDto.getNNfIni())) {
			String msg = "Numero inicial da inutilizacao invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (!NumberUtils.isCreatable(inutilizacaoDto.getNNfFin())) {
			String msg = "Numero final da inutilizacao invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (!NumberUtils.isCreatable(inutilizacaoDto.getTpAmb())
				|| TIPO_AMBIENTE.fromValue(inutilizacaoDto.getTpAmb()) == null) {
			String msg = "Tipo de ambiente invalido";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		} else if (StringUtils.isEmpty(inutilizacaoDto.getJustificativa())) {
			String msg = "Justificativa invalida";
			gravarResponseFalha(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * No validation runs on this path, so a null field is appended as the text "null".
	 */
	private String construirArquivoInutilizacaoTxtSp() {
		LOG.info("Montando arquivo no formato TXT SP");
		UCpfCnpj cnpj = new UCpfCnpj(inutilizacaoDto.getConfig().getEmitCpfCnpj());
		// Builds one line with the fields in this order:
		// A|tpAmb|cUf|ano|cnpj|serie|nNfIni|nNfFin|justificativa. For example, with tpAmb 2, cUf
		// 35, serie 1 and range 10 to 12, the line starts "A|2|35|" and continues "|1|10|12|"
		// after the year and CNPJ.
		String conteudoArquivo = new StringBuilder("A|").append(inutilizacaoDto.getTpAmb()).append("|")
				.append(inutilizacaoDto.getCUf()).append("|").append(inutilizacaoDto.getAno()).append("|")
				.append(cnpj.getNoMask()).append("|").append(inutilizacaoDto.getSerie()).append("|")
				.append(inutilizacaoDto.getNNfIni()).append("|").append(inutilizacaoDto.getNNfFin()).append("|")
				.append(inutilizacaoDto.getJustificativa()).toString();
		LOG.info(String.format("Conteudo do arquivo montado: %s", conteudoArquivo));
		return conteudoArquivo;
	}

	public String getNomeArquivoEntrada() {
		// Fills placeholder {0} of the type's input-file pattern with numeroLote.
		return MessageFormat.format(tipoIntegracao.getNomeArquivoEntradaInutilizacao(), numeroLote);
	}
}
