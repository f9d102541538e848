package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.http.integrador.dto.EmissaoDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.util.Data;

import com.google.gson.Gson;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TincNumeroLoteGenerator implements NumeroLoteGenerator {

    private static final String DATE_PATTERN = "ddMMyy";

    /**
     * Verificar se o gerador reconhece o determinado tipo de integração passado
     * por parâmetro
     *
     * @param tipoIntegracao o tipo de integração
     * @return true caso o gerador de número de lote reconheça o determinado o tipo de integração passado por parâmetro
     * ou false caso contrário
     */
    @Override
    public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao) {
        if (TIPO_INTEGRACAO.YREST_TINC == tipoIntegracao) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Regra para gerar um número de lote para o lote atual
     *
     * @param conteudo conteúdo do lote recebido, em JSON
     * @return O número de lote para ser utilizado como identificador de arquivos,
     * transações HTTPS, Agregação de transações, etc...
     */
    @Override
    public String gerar(String conteudo) {
        // Only the config object of the emission is used to build the number.
        EmissaoDTO emissao = new Gson().fromJson(conteudo, EmissaoDTO.class);
        ConfiguracaoIntegradorHttpDTO config = emissao.getConfig();

        return calcularNumeroLote(config);
    }

    private String calcularNumeroLote(ConfiguracaoIntegradorHttpDTO config) {
        // A missing venda id, PDV or series becomes "" and pads to zeros.
        String vendaId = StringUtils.defaultString(config.getVendaId());
        String pdv = StringUtils.defaultString(config.getIdPDV());
        String serie = StringUtils.defaultString(config.getSerie());
        final String data = Data.formatar(new Date(), DATE_PATTERN);

        // Example: vendaId "42", PDV "7", serie "1" gives "000042" + "007" + "001" + ddMMyy, 18
        // characters in all. leftPad never shortens, so longer values widen the number.
        return new StringBuilder(StringUtils.leftPad(vendaId, 6, "0"))
                .append(StringUtils.leftPad(pdv, 3, "0"))
                .append(StringUtils.leftPad(serie, 3, "0"))
                .append(data)
                .toString();
    }
}
