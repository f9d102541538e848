/*
 * Takes the lot number from the request itself. The decoded content is parsed as an EnviNFe XML
 * document and its idLote is returned; if parsing fails, a counter number is used.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.EmissaoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.nfe.EnviNFeDocument;

import com.google.gson.Gson;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class OobjNumeroLoteGenerator implements NumeroLoteGenerator
{
	private static final Logger LOG = Logger.getLogger(OobjNumeroLoteGenerator.class);
	
	@Override
	public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao)
	{
		// Matches only NFCE_XML_OOBJ, not NFE_XML_OOBJ or NFCE_XML_OOBJ_NO_IMP.
		return tipoIntegracao.equals(TIPO_INTEGRACAO.NFCE_XML_OOBJ);
	}

	@Override
	public String gerar(String conteudo)
	{
		final EmissaoDTO dto = new Gson().fromJson(conteudo, EmissaoDTO.class);
        final String xml = dto.getConteudoDecodificado();
        
        try 
        {
            final EnviNFeDocument document = EnviNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnviNFeDocument.type));
            return document.getEnviNFe().getIdLote();
        } 
        catch (XmlException e) 
        {
            LOG.warn("O conteúdo do arquivo recebido como parâmetro não parece ser um XML Oobj válido. Vou gerar um número aleatório...", e.getCause());
            
            // A fresh generic instance reseeds from the file instead of using the provider's
            // fallback. Non-XML exceptions, such as bad JSON, propagate to the provider.
            return 	new GenericNumeroLoteGenerator().gerar(conteudo);
        }
	}

}
