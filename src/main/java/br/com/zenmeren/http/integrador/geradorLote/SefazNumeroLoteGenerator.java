/*
 * Derives a batch number for NFC-e and NF-e XML integrations from the first note of the enviNFe
 * document carried inside a JSON emission payload. gerar takes the note's numeric code from the
 * ide block or, failing that, from an access-key hash or a random number. It joins that code with
 * the series and note number and cuts the result to 15 characters. Any exception along the way
 * hands the raw content to GenericNumeroLoteGenerator instead.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.http.integrador.dto.EmissaoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TNFe;

import com.google.gson.Gson;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.assertj.core.util.Strings;

public class SefazNumeroLoteGenerator implements NumeroLoteGenerator {

    private static final Logger LOG = Logger.getLogger(SefazNumeroLoteGenerator.class);

    @Override
    public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao) {
        return tipoIntegracao.equals(TIPO_INTEGRACAO.NFCE_XML_SEFAZ) || tipoIntegracao.equals(TIPO_INTEGRACAO.NFE_XML_SEFAZ);
    }

    @Override
    public String gerar(String conteudo) {
        EmissaoDTO dto = new Gson().fromJson(conteudo, EmissaoDTO.class);
        String xml = dto.getConteudoDecodificado();
        try {
            EnviNFeDocument enviNFeDocument = EnviNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnviNFeDocument.type));
            TNFe tNfe = enviNFeDocument.getEnviNFe().getNFeArray(0);
            TNFe.InfNFe.Ide ide = tNfe.getInfNFe().getIde();

            String cNF = null;
            if (!Strings.isNullOrEmpty(ide.getCNF())) {
                cNF = ide.getCNF();
            } else {
                if(!Strings.isNullOrEmpty(tNfe.getInfNFe().getId())) {
                    String infNFeId = tNfe.getInfNFe().getId();
                    // Removing the "NFe" text from the Id attribute leaves the key that
                    // ChaveAcesso hashes into a numeric code.
                    String chave = infNFeId.replace("NFe", "");
                    ChaveAcesso chaveAcesso = new ChaveAcesso(chave);
                    cNF = chaveAcesso.gerarCodigoNumericoHash();
                }

                if (Strings.isNullOrEmpty(cNF)) {
                    // When the Id is empty or its hash gives no code, a key is assembled from the
                    // note itself and hashed the same way.
                    ChaveAcesso chaveAcesso = new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tNfe));
                    cNF = chaveAcesso.gerarCodigoNumericoHash();
                }

                if (Strings.isNullOrEmpty(cNF)) {
                    // Last resort: a value from 0 to 29999, so the same XML can get a different
                    // batch number on each call.
                    cNF = String.valueOf(new Random().nextInt(30000));
                }
            }

            // Example: cNF 12345678, series 1 and number 987654321 join to 18 characters, which
            // are truncated to 123456781987654.
            return StringUtils.truncate(new StringBuilder(cNF).append(ide.getSerie()).append(ide.getNNF()).toString(), 15);
        } catch (Exception e) {
            LOG.warn("O conteúdo do arquivo recebido como parâmetro não parece ser um XML Sefaz válido. Vou gerar um número aleatório...", e.getCause());
            return new GenericNumeroLoteGenerator().gerar(conteudo);
        }
    }
}
