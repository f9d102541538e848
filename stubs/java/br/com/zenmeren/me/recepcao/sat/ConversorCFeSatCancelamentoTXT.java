package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.Texto;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's reception library: turns the TXT cancellation layout (groups B, B02
 * and D) into the CF-e SAT cancellation XML (CFeCanc).
 */
public class ConversorCFeSatCancelamentoTXT {

    private static final int TAMANHO_CPF = 11;

    private ConversorCFeSatCancelamentoTXT() {
    }

    /**
     * The emitter's settings; this stand-in reads nothing from them.
     */
    public static ConversorCFeSatCancelamentoTXT getInstance(MTPConfig config) {
        return new ConversorCFeSatCancelamentoTXT();
    }

    public String converterTxtSPEmXMLCancelamento(String txt) throws ConversaoException {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(txt, "\\|");
        String chave = campo(leitor, "B", 2);
        if (!chave.matches("\\d{44}")) {
            throw new ConversaoException("Chave de acesso invalida no campo B: " + chave);
        }
        String cnpjEmitente = Texto.removerNaoNumericos(campo(leitor, "B02", 0));
        String numeroCaixa = Texto.removerNaoNumericos(campo(leitor, "D", 0));
        String destinatario = Texto.removerNaoNumericos(campo(leitor, "D", 1));
        String dest = destinatario.isEmpty() ? ""
                : destinatario.length() == TAMANHO_CPF ? "<CPF>" + destinatario + "</CPF>" : "<CNPJ>" + destinatario + "</CNPJ>";
        return "<CFeCanc><infCFe chCanc=\"CFe" + chave + "\">"
                + "<ide><numeroCaixa>" + StringUtils.leftPad(numeroCaixa, 3, '0') + "</numeroCaixa></ide>"
                + "<emit><CNPJ>" + cnpjEmitente + "</CNPJ></emit>"
                + "<dest>" + dest + "</dest><total/></infCFe></CFeCanc>";
    }

    private static String campo(LeitorTextoDelimitado leitor, String grupo, int indice) throws ConversaoException {
        LeitorTextoDelimitado.Grupo linha = leitor.getGrupo(grupo);
        String valor = linha == null ? null : linha.getCampo(indice);
        if (valor == null) {
            throw new ConversaoException("Campo " + indice + " do grupo " + grupo + " ausente");
        }
        return valor;
    }
}
