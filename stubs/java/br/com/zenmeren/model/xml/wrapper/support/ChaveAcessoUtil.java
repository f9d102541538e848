package br.com.zenmeren.model.xml.wrapper.support;

import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe3_10.TNFe;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's XML library: the access key of a note, from its ide and emit fields.
 */
public final class ChaveAcessoUtil {

    private ChaveAcessoUtil() {
    }

    /**
     * cUF, AAMM of dhEmi, CNPJ, model, series, number, emission type and numeric code, each padded
     * with zeros to its width, then the mod-11 check digit.
     */
    public static String montarChaveAcesso(TNFe nfe) {
        TNFe.InfNFe.Ide ide = nfe.getInfNFe().getIde();
        String dhEmi = StringUtils.defaultString(ide.getDhEmi());
        String aamm = dhEmi.length() >= 7 ? dhEmi.substring(2, 4) + dhEmi.substring(5, 7) : "";
        String chave = numero(ide.getCUF(), 2) + numero(aamm, 4) + numero(nfe.getInfNFe().getEmit().getCNPJ(), 14)
                + numero(ide.getMod(), 2) + numero(ide.getSerie(), 3) + numero(ide.getNNF(), 9)
                + numero(ide.getTpEmis(), 1) + numero(ide.getCNF(), 8);
        return chave + UCpfCnpj.digitoModulo11(chave);
    }

    private static String numero(String valor, int tamanho) {
        return StringUtils.leftPad(StringUtils.defaultString(valor), tamanho, '0');
    }
}
