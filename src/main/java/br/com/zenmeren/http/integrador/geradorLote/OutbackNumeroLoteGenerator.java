/*
 * Builds the order identifier for Outback and Cielo POS integrations from two fields of a
 * delimited-text group. It rejects an oversized unique account id before using it.
 * obterIdentificadorPedido reads both fields and left-pads each with the inherited VALOR_PAD. It
 * then appends the current date in the inherited DATE_PATTERN, so the same group yields a
 * different identifier on another day.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class OutbackNumeroLoteGenerator extends MicrosNumeroLoteGenerator {

    private static final int POSICAO_ID_CONTA_UNICO = 5;
    private static final int LEFT_PAD_ID_CONTA = 6;
    private static final int LEFT_PAD_ID_CONTA_UNICO = 8;

    /**
     * Validation rejects a unique account id at or above this value, so an accepted numeric id has
     * at most eight digits, which matches the eight-wide padding.
     */
    private static final Integer VALOR_MAXIMO_ID_CONTA_UNICO = 92233720;

    @Override
    public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao) {
        if (TIPO_INTEGRACAO.CIELO_POS == tipoIntegracao || TIPO_INTEGRACAO.OUTBACK == tipoIntegracao) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String obterIdentificadorPedido(LeitorTextoDelimitado.Grupo grupo, ConfiguracaoIntegradorHttpDTO configuracaoIntegradorHttpDTO) throws ValidacaoException {
        String idConta = grupo.getCampo(POSICAO_ID_CONTA_NO_GRUPO_H2);
        String idContaUnico = grupo.getCampo(POSICAO_ID_CONTA_UNICO);

        // Validation runs before the null default, so a null field skips the check and only
        // afterwards becomes "0".
        validarTamanhoMaximoIdContaUnico(idContaUnico);

        if(idContaUnico == null) {
            idContaUnico = "0";
        }

        String leftPadIdConta = StringUtils.leftPad(idConta, LEFT_PAD_ID_CONTA, VALOR_PAD);
        String leftPadIdContaUnico = StringUtils.leftPad(idContaUnico, LEFT_PAD_ID_CONTA_UNICO, VALOR_PAD);
        String data = Data.formatar(new Date(), DATE_PATTERN);

        // The padded unique id comes first, then the padded account id, then the date; leftPad
        // never truncates, so ids longer than their pad width make the result longer.
        return new StringBuilder(leftPadIdContaUnico).append(leftPadIdConta).append(data).toString();
    }

    private void validarTamanhoMaximoIdContaUnico(String idContaUnico) throws ValidacaoException {
        if (StringUtils.isNotBlank(idContaUnico)) {
            // Non-digit characters are stripped only for the limit check; if nothing numeric
            // remains, isDigits fails and the value passes unchecked, while the unstripped text is
            // what gets padded.
            String idContaUnicoTratado = Texto.removerNaoNumericos(idContaUnico);
            if (NumberUtils.isDigits(idContaUnicoTratado)) {
                if (Long.parseLong(idContaUnicoTratado) >= VALOR_MAXIMO_ID_CONTA_UNICO) {
                    throw new ValidacaoException(String.format("Campo Id Conta ùnico com valor maior ou igual a %d", VALOR_MAXIMO_ID_CONTA_UNICO));
                }
            }
        }
    }
}
