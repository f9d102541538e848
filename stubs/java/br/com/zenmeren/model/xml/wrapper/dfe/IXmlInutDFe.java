package br.com.zenmeren.model.xml.wrapper.dfe;

/**
 * Stand-in for the maker's XML library: a number-voiding request (inutNFe).
 */
public interface IXmlInutDFe {

    /**
     * The XML, opened by the XML declaration when comDeclaracao is true.
     */
    String getXmlText(boolean comDeclaracao);
}
