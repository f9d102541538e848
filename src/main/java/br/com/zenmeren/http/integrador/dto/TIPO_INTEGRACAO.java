/*
 * Enumerates the integration types. Each has a lookup name and file-name templates for input and
 * response files in three flows: plain, cancelamento and inutilização. The shorter constructors
 * take only input templates and derive each response name by prefixing "resp" to the capitalized
 * input name. Flows a type lacks get empty names. getTipoIntegracao maps a name to its constant.
 */
package br.com.zenmeren.http.integrador.dto;

public enum TIPO_INTEGRACAO
{
	/**
	 * MICROS and OUTBACK share identical templates, and several types reuse INUT_TXT_SP, so one
	 * file name can belong to several types; only the name string tells them apart.
	 */
	MICROS("micros", NomesLayouts.MICROS_JSON, NomesLayouts.LOTE_EVENTO_TXT),
	CIELO_POS("cielopos", NomesLayouts.CIELO_POS, NomesLayouts.CIELO_CANC),
	OUTBACK("outback", NomesLayouts.MICROS_JSON, NomesLayouts.LOTE_EVENTO_TXT),
	YREST_TINC("yrest", NomesLayouts.TXT_SIMPLIFICADO, NomesLayouts.LOTE_EVENTO_TXT, NomesLayouts.INUT_TXT_SP),
	NFE_XML_OOBJ("nfe-xml-oobj", NomesLayouts.NFE_XML_OOBJ, NomesLayouts.NFE_XML_OOBJ_EVENTO, NomesLayouts.NFE_XML_OOBJ_INUT),
	NFE_XML_SEFAZ("nfe-xml-sefaz", NomesLayouts.NFE_XML_SEFAZ, NomesLayouts.NFE_XML_SEFAZ_EVENTO, NomesLayouts.NFE_XML_SEFAZ_INUT),
	NFCE_XML_OOBJ("oobj", NomesLayouts.NFCE_XML_OOBJ, NomesLayouts.NFCE_XML_OOBJ_EVENTO, NomesLayouts.INUT_TXT_SP),
	NFCE_XML_SEFAZ("nfce-xml-sefaz", NomesLayouts.NFCE_XML_SEFAZ, NomesLayouts.NFCE_XML_SEFAZ_EVENTO, NomesLayouts.INUT_TXT_SP),
	CFE_XML_SEFAZ("cfe-xml-sefaz", NomesLayouts.CFE_XML_SEFAZ, NomesLayouts.CFE_XML_SEFAZ_CANC),
	/**
	 * Uses the seven-argument form so input and response differ. The input is
	 * loteNfce-{0}-noimp.xml, while the response is respLoteNfce-{0}.xml, the same name
	 * NFCE_XML_OOBJ derives. Its inutilização names are empty.
	 */
	NFCE_XML_OOBJ_NO_IMP("oobj-lio", NomesLayouts.NFCE_XML_OOBJ_NAO_IMPRIMIVEL, NomesLayouts.RESP + capitalize(NomesLayouts.NFCE_XML_OOBJ), NomesLayouts.NFCE_XML_OOBJ_EVENTO, NomesLayouts.RESP + capitalize(NomesLayouts.NFCE_XML_OOBJ_EVENTO), "", ""),
	SOVOS_JSON("sovos-json", NomesLayouts.SOVOS_JSON, NomesLayouts.SOVOS_CANC_JSON, NomesLayouts.SOVOS_INUT_JSON)
	;

	/**
	 * Template constants, each with one {0} placeholder; RESP is the prefix for derived response
	 * names.
	 */
	private class NomesLayouts
	{
		private static final String RESP = "resp";
		private static final String MICROS_JSON = "microsjson-{0}.txt";
		private static final String LOTE_EVENTO_TXT = "loteEvento-{0}.txt";
		private static final String TXT_SIMPLIFICADO = "simplhttp-{0}.txt";
		private static final String CIELO_POS = "cielopos-{0}.txt";
		private static final String CIELO_CANC = "cfecanccielopos-{0}.txt";
		
		private static final String NFE_XML_SEFAZ = "nfe-{0}.xml";
		private static final String NFE_XML_SEFAZ_EVENTO = "evento-{0}.xml";
		private static final String NFE_XML_SEFAZ_INUT = "{0}-inut.xml";
		private static final String NFE_XML_OOBJ = "lote-{0}.xml";
		private static final String NFE_XML_OOBJ_EVENTO = "loteevento-{0}.xml";
		private static final String NFE_XML_OOBJ_INUT = "inut-{0}.xml";

		
		private static final String NFCE_XML_OOBJ = "loteNfce-{0}.xml";
		private static final String NFCE_XML_OOBJ_EVENTO = "loteeventonfce-{0}.xml";
		private static final String NFCE_XML_OOBJ_NAO_IMPRIMIVEL = "loteNfce-{0}-noimp.xml";
		
		private static final String NFCE_XML_SEFAZ = "nfce-{0}.xml";
		private static final String NFCE_XML_SEFAZ_EVENTO = "eventonfce-{0}.xml";
		
		private static final String CFE_XML_SEFAZ = "cfe-{0}.xml";
		private static final String CFE_XML_SEFAZ_CANC = "cfecanc-{0}.xml";
		private static final String INUT_TXT_SP = "inutnfce-{0}.txt";
		
		private static final String SOVOS_JSON = "nfce-json-sovos-{0}.txt";
		private static final String SOVOS_CANC_JSON = "nfce-json-sovos-canc-{0}.txt";
		private static final String SOVOS_INUT_JSON = "nfce-json-sovos-inut-{0}.txt";
	}

	private String nome;
	
	private String nomeArquivoEntrada;
	
	private String nomeArquivoSaida;

	private String arquivoEntradaCancelamento;

	
	private String nomeArquivoEntradaInutilizacao;
	
	private String nomeArquivoSaidaInutilizacao;

	private String arquivoSaidaCancelamento;
	
	/**
	 * Takes every name explicitly, in the order input, response, cancelamento input, cancelamento
	 * response, inutilização input, inutilização response; the other two constructors delegate
	 * here.
	 */
	private TIPO_INTEGRACAO(String nome, String nomeArquivoEntrada, String nomeArquivoSaida, 
							String arquivoEntradaCancelamento, String arquivoSaidaCancelamento, 
							String arquivoEntradaInutilizacao, String arquivoSaidaInutilizacao)
	{
		this.nome = nome;
		this.nomeArquivoEntrada = nomeArquivoEntrada;
		this.nomeArquivoSaida = nomeArquivoSaida;
		
		this.arquivoEntradaCancelamento = arquivoEntradaCancelamento;
		this.arquivoSaidaCancelamento = arquivoSaidaCancelamento;
		
		this.nomeArquivoEntradaInutilizacao = arquivoEntradaInutilizacao;
		this.nomeArquivoSaidaInutilizacao = arquivoSaidaInutilizacao;
	}
	
	/**
	 * For types without inutilização. cielopos-{0}.txt becomes respCielopos-{0}.txt, and
	 * cfecanccielopos-{0}.txt becomes respCfecanccielopos-{0}.txt. Both inutilização names are
	 * left as "".
	 */
	private TIPO_INTEGRACAO(String nome, String nomeArquivoEntrada, String arquivoEntradaCanc)
	{
		this(nome, nomeArquivoEntrada, NomesLayouts.RESP + capitalize(nomeArquivoEntrada), arquivoEntradaCanc, NomesLayouts.RESP + capitalize(arquivoEntradaCanc), "", "");
	}
	
	/**
	 * Also derives the inutilização response; for YREST_TINC, inutnfce-{0}.txt becomes
	 * respInutnfce-{0}.txt.
	 */
	private TIPO_INTEGRACAO(String nome, String nomeArquivoEntrada, String arquivoEntradaCanc, String arquivoEntradaInut)
	{
		this(nome, nomeArquivoEntrada, NomesLayouts.RESP + capitalize(nomeArquivoEntrada), arquivoEntradaCanc, NomesLayouts.RESP + capitalize(arquivoEntradaCanc),
				arquivoEntradaInut, NomesLayouts.RESP + capitalize(arquivoEntradaInut));
	}

	public String getNome()
	{
		return nome;
	}
	
	public String getNomeArquivoEntrada()
	{
		return nomeArquivoEntrada;
	}

	public String getNomeArquivoSaida()
	{
		return nomeArquivoSaida;
	}
	
	public String getNomeArquivoEntradaParaCancelamento() {
		return this.arquivoEntradaCancelamento;
	}
	
	public String getNomeArquivoSaidaParaCancelamento() {
		return this.arquivoSaidaCancelamento;
	}
	
	public String getNomeArquivoEntradaInutilizacao()
	{
		return nomeArquivoEntradaInutilizacao;
	}

	public String getNomeArquivoSaidaInutilizacao()
	{
		return nomeArquivoSaidaInutilizacao;
	}
	
	/**
	 * Returns the first constant in declaration order whose name matches, ignoring case, so
	 * "YREST" finds YREST_TINC. An unknown name or null matches nothing, because
	 * equalsIgnoreCase(null) is false, and ends in IllegalArgumentException.
	 */
	public static TIPO_INTEGRACAO getTipoIntegracao(String nomeIntegracao)
	{
		for (TIPO_INTEGRACAO tipoIntegracao : TIPO_INTEGRACAO.values())
		{
			if (tipoIntegracao.getNome().equalsIgnoreCase(nomeIntegracao))
			{
				return tipoIntegracao;
			}
		}
		
		throw new IllegalArgumentException("Tipo de integracao \"" + nomeIntegracao + "\" nao identificado.");
	}
	
	/**
	 * Upper-cases only the first character and returns "" for an empty string; s must not be null.
	 */
	public static String capitalize(String s)
	{
		return (s.isEmpty()) ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
