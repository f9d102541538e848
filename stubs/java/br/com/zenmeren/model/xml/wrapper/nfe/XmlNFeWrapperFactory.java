package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Stand-in for the maker's XML library: builds NF-e event requests.
 */
public class XmlNFeWrapperFactory extends XmlWrapperFactory {

    private static final String TIPO_EVENTO_CANCELAMENTO = "110111";
    private static final DateTimeFormatter DH_EVENTO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final XmlNFeWrapperFactory INSTANCE = new XmlNFeWrapperFactory();

    private XmlNFeWrapperFactory() {
    }

    public static XmlNFeWrapperFactory getInstance() {
        return INSTANCE;
    }

    public IXmlEventoNFe getXmlEventoCancNFe(String idLote, UF uf, TIPO_AMBIENTE tpAmb, UCpfCnpj cnpj,
            ChaveAcesso chave, Date dhEvento, int nSeqEvento, VERSAO_ME versao, String xJust, String nProt) {
        String versaoEvento = versao.getVersao();
        String id = "ID" + TIPO_EVENTO_CANCELAMENTO + chave + String.format("%02d", nSeqEvento);
        String xml = "<envEvento xmlns=\"" + NAMESPACE_NFE + "\" versao=\"" + versaoEvento + "\">"
                + tag("idLote", idLote)
                + "<evento versao=\"" + versaoEvento + "\"><infEvento Id=\"" + id + "\">"
                + tag("cOrgao", uf.getCodIbge()) + tag("tpAmb", tpAmb.getValue()) + tag("CNPJ", cnpj.getNoMask())
                + tag("chNFe", chave) + tag("dhEvento", DH_EVENTO.format(dhEvento.toInstant().atZone(ZoneId.systemDefault())))
                + tag("tpEvento", TIPO_EVENTO_CANCELAMENTO) + tag("nSeqEvento", nSeqEvento)
                + tag("verEvento", versaoEvento)
                + "<detEvento versao=\"" + versaoEvento + "\">" + tag("descEvento", "Cancelamento")
                + tag("nProt", nProt) + tag("xJust", xJust)
                + "</detEvento></infEvento></evento></envEvento>";
        return comDeclaracao -> documento(comDeclaracao, xml);
    }
}
