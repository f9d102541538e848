package br.com.zenmeren.model.xml.wrapper.nfe;

/**
 * Stand-in for the maker's XML library: an NF-e event request (envEvento).
 */
public interface IXmlEventoNFe {

    /**
     * The XML, opened by the XML declaration when comDeclaracao is true.
     */
    String getXmlText(boolean comDeclaracao);
}
