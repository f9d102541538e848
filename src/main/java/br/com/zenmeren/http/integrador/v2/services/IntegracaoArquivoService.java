/*
 * Checks a request body, derives a lot identifier from it, and formats that lot into an input and
 * an output file name. It then hands all three to ProcessadorArquivoMotorOobjService, which writes
 * the input file and waits for the answer file. The three public operations differ only in which
 * name patterns of tipoIntegracao they format. Every failure, the empty-content check included,
 * leaves as a ProcessamentoException whose cause carries the real reason, which is what the
 * controller's status mapping reads.
 */
package br.com.zenmeren.http.integrador.v2.services;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.http.integrador.geradorLote.NumeroLoteProvider;
import br.com.zenmeren.http.integrador.v2.exceptions.ConteudoInvalidoException;
import br.com.zenmeren.http.integrador.v2.exceptions.ProcessamentoException;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class IntegracaoArquivoService {

    private final TIPO_INTEGRACAO tipoIntegracao;
    private final ProcessadorArquivoMotorOobjService processadorArquivo;

    /**
     * Builds its own processor from the timing and folder settings; the other constructor accepts
     * a ready processor, for example one whose apagarArquivo(Path) is overridden.
     */
    public IntegracaoArquivoService(TIPO_INTEGRACAO tipoIntegracao, Long esperaMs, Long intervaloMs,
                                    Integer maximoTentativasEnvio, Integer maximoTentativasResposta,
                                    String pastaEntrada, String pastaSaida) {
        this(tipoIntegracao, new ProcessadorArquivoMotorOobjService(esperaMs, intervaloMs,
                maximoTentativasEnvio, maximoTentativasResposta,
                pastaEntrada, pastaSaida));
    }

    public IntegracaoArquivoService(TIPO_INTEGRACAO tipoIntegracao, ProcessadorArquivoMotorOobjService processadorArquivo) {
        this.tipoIntegracao = tipoIntegracao;
        this.processadorArquivo = processadorArquivo;
    }

    public String processarEmissao(String conteudo) throws ProcessamentoException {
        try {
            // Runs before the lot is derived, so empty content never reaches NumeroLoteProvider.
            validarConteudo(conteudo);

            String lote = NumeroLoteProvider.gerar(tipoIntegracao, conteudo);
            // lote is a String, so MessageFormat inserts it as-is in place of {0}, without number
            // grouping. For example, a pattern entrada-{0}.json with lot 42 gives entrada-42.json.
            // Single quotes in a pattern are MessageFormat escapes, not literal text.
            String nomeArquivoEntrada = MessageFormat.format(tipoIntegracao.getNomeArquivoEntrada(), lote);
            String nomeArquivoSaida = MessageFormat.format(tipoIntegracao.getNomeArquivoSaida(), lote);

            return processadorArquivo.processar(nomeArquivoEntrada, nomeArquivoSaida, conteudo);
        } catch (Exception e) {
            // Wrapping everything here, ConteudoInvalidoException included, is what lets the
            // controller tell causes apart through getCause().
            throw new ProcessamentoException(e);
        }
    }

    public String processarCancelamento(String conteudo) throws ProcessamentoException {
        try {
            validarConteudo(conteudo);

            String lote = NumeroLoteProvider.gerar(tipoIntegracao, conteudo);
            String nomeArquivoEntrada = MessageFormat.format(tipoIntegracao.getNomeArquivoEntradaParaCancelamento(), lote);
            String nomeArquivoSaida = MessageFormat.format(tipoIntegracao.getNomeArquivoSaidaParaCancelamento(), lote);

            return processadorArquivo.processar(nomeArquivoEntrada, nomeArquivoSaida, conteudo);
        } catch (Exception e) {
            throw new ProcessamentoException(e);
        }
    }

    public String processarInutilizacao(String conteudo) throws ProcessamentoException {
        try {
            validarConteudo(conteudo);

            String lote = NumeroLoteProvider.gerar(tipoIntegracao, conteudo);
            String nomeArquivoEntrada = MessageFormat.format(tipoIntegracao.getNomeArquivoEntradaInutilizacao(), lote);
            String nomeArquivoSaida = MessageFormat.format(tipoIntegracao.getNomeArquivoSaidaInutilizacao(), lote);

            return processadorArquivo.processar(nomeArquivoEntrada, nomeArquivoSaida, conteudo);
        } catch (Exception e) {
            throw new ProcessamentoException(e);
        }
    }

    /**
     * StringUtils.isEmpty is true only for null and "", so whitespace-only content passes.
     */
    private void validarConteudo(String conteudo) throws ConteudoInvalidoException {
        if (StringUtils.isEmpty(conteudo)) {
            throw new ConteudoInvalidoException("Conteudo da requisição não pode ser vazio.");
        }
    }

}
