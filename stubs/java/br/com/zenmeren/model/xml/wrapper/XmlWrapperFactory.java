package br.com.zenmeren.model.xml.wrapper;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlInutDFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's XML library: builds fiscal-document requests in the NF-e layout.
 */
public class XmlWrapperFactory {

    protected static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final String DECLARACAO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String VERSAO_INUTILIZACAO = "4.00";
    private static final XmlWrapperFactory INSTANCE = new XmlWrapperFactory();

    protected XmlWrapperFactory() {
    }

    public static XmlWrapperFactory getInstance() {
        return INSTANCE;
    }

    public IXmlInutDFe getXmlInutDFe(MODELO_ME modelo, UF uf, String ano, UCpfCnpj cnpj, Integer serie, Integer nIni,
            Integer nFim, TIPO_AMBIENTE tpAmb, String xJust) {
        String id = "ID" + uf.getCodIbge() + ano + cnpj.getNoMask() + modelo.getCodigo()
                + StringUtils.leftPad(serie.toString(), 3, '0') + StringUtils.leftPad(nIni.toString(), 9, '0')
                + StringUtils.leftPad(nFim.toString(), 9, '0');
        String xml = "<inutNFe xmlns=\"" + NAMESPACE_NFE + "\" versao=\"" + VERSAO_INUTILIZACAO + "\">"
                + "<infInut Id=\"" + id + "\">"
                + tag("tpAmb", tpAmb.getValue()) + tag("xServ", "INUTILIZAR") + tag("cUF", uf.getCodIbge())
                + tag("ano", ano) + tag("CNPJ", cnpj.getNoMask()) + tag("mod", modelo.getCodigo())
                + tag("serie", serie) + tag("nNFIni", nIni) + tag("nNFFin", nFim) + tag("xJust", xJust)
                + "</infInut></inutNFe>";
        return comDeclaracao -> documento(comDeclaracao, xml);
    }

    protected static String tag(String nome, Object valor) {
        return "<" + nome + ">" + StringEscapeUtils.escapeXml10(String.valueOf(valor)) + "</" + nome + ">";
    }

    protected static String documento(boolean comDeclaracao, String xml) {
        return comDeclaracao ? DECLARACAO + xml : xml;
    }
}
