/*
 * Answers a request for an order's result by waiting for a response file, named in the
 * nomeacompanhamento query parameter, to appear in the output folder. GET and POST behave the
 * same: the name must point to a file strictly inside that folder, then WatchFile.obterResposta
 * waits up to the configured timeout for its content. A blank result answers 400 with an empty
 * body; otherwise the content answers 200. Accents and other non-ASCII characters are stripped
 * when the request body is a configuration for the MICROS or OUTBACK integration.
 */
package br.com.zenmeren.http.integrador.tasks;

import br.com.zenmeren.http.integrador.WatchFile;
import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class TaskAcompanhamento extends ServerTask {

    private static final Logger LOG = Logger.getLogger(TaskAcompanhamento.class);

    private static final String PATTERN_NORMALIZACAO = "[^\\p{ASCII}]";
    private static final String PARAM_NOME_ARQUIVO = "nomeacompanhamento";
    private final long timeout;
    private String pastaSaida;
    /**
     * Set by isRequestValido from the query string; acompanharPedido reads it only after that
     * check passes, so the validation must run first.
     */
    private String nomeArquivoResposta;

    public TaskAcompanhamento(Request request, Response response, String pastaSaida, long timeout, Map<Object, Object> httpResponseHeaders) {
        super(request, response, httpResponseHeaders);
        this.timeout = timeout;
        this.pastaSaida = pastaSaida;
    }

    @Override
    public void handleGet() {
        acompanharPedido();
    }

    @Override
    public void handlePost() {
        acompanharPedido();
    }

    private void acompanharPedido() {
        if (!isRequestValido()) {
            return;
        }

        String conteudoResposta = WatchFile.obterResposta(pastaSaida, nomeArquivoResposta, timeout);

        if (StringUtils.isBlank(conteudoResposta)) {
            gravarResponseFalha("");
        } else {
            if (integracaoIgnoraCaracteresEspeciais()) {
                conteudoResposta = normalizarResposta(conteudoResposta);
            }
            gravarResponseSucesso(conteudoResposta);
        }
    }

    @Override
    public String getMensagemErroRequisicao() {
        return "Falha ao tratar requisicao de acompanhamento de pedido";
    }

    String normalizarResposta(String conteudoResposta) {
        // NFD splits accented letters into a base letter plus a combining mark, and the pattern
        // then removes every non-ASCII code point, so "Ação" becomes "Acao"; characters with no
        // ASCII base, such as "€", vanish entirely.
        return Normalizer.normalize(conteudoResposta, Normalizer.Form.NFD).replaceAll(PATTERN_NORMALIZACAO, "");
    }

    boolean integracaoIgnoraCaracteresEspeciais() {
        try {
            // A missing body, an empty one (Gson yields null for it) or a configuration without
            // integracao leaves the response text as it is.
            if (req.getContent() == null) {
                return false;
            }

            ConfiguracaoIntegradorHttpDTO config = new Gson().fromJson(req.getContent(), ConfiguracaoIntegradorHttpDTO.class);
            if (config == null || config.getIntegracao() == null) {
                return false;
            }

            final TIPO_INTEGRACAO tipoIntegracao = TIPO_INTEGRACAO.getTipoIntegracao(config.getIntegracao());
            if (TIPO_INTEGRACAO.MICROS.equals(tipoIntegracao) || TIPO_INTEGRACAO.OUTBACK.equals(tipoIntegracao)) {
                return true;
            }

        } catch (JsonSyntaxException | IOException e) {
            // Malformed JSON or an unreadable body is only logged and counts as no normalization,
            // so the response is still sent.
            LOG.info("Nao foi possivel parsear a configuracao recebida", e);
        }

        return false;
    }

    private boolean isRequestValido() {
        this.nomeArquivoResposta = req.getQuery().get(PARAM_NOME_ARQUIVO);
        if (StringUtils.isBlank(nomeArquivoResposta) || !isArquivoDentroDaPastaSaida(nomeArquivoResposta)) {
            LOG.debug("Parametros incorretos");
            gravarResponseFalha("Request com parametros invalidos");
            return false;
        }
        return true;
    }

    private boolean isArquivoDentroDaPastaSaida(String nomeArquivo) {
        try {
            // A null output folder becomes "", which resolves to the current working directory.
            Path base = Paths.get(StringUtils.defaultString(pastaSaida)).toAbsolutePath().normalize();
            Path arquivo = base.resolve(nomeArquivo).normalize();
            // Example with folder /saida: "r1.txt" gives /saida/r1.txt and passes; "../etc/x"
            // normalizes to /etc/x and fails; "." equals the folder itself and fails; an absolute
            // name replaces the base on resolve and fails unless it lies inside.
            return arquivo.startsWith(base) && !arquivo.equals(base);
        } catch (InvalidPathException e) {
            // A name that cannot form a path on this file system is rejected like one outside the
            // folder.
            return false;
        }
    }

    @Override
    public String getAllowedMethods() {
        return "GET, POST, OPTIONS";
    }
}
