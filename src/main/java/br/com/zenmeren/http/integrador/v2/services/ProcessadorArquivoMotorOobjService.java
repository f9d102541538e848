/*
 * Carries out one request through a shared-folder exchange. The input file is written to
 * pastaEntrada, an external consumer is expected to remove it, and the answer is read from a file
 * in pastaSaida and then deleted. processar runs the steps in a fixed order: claim the lot in the
 * static set, delete any stale answer, write the input, pause esperaMs, poll until the input
 * disappears, pause esperaMs again, then poll for the answer. It releases the lot in finally.
 * Every wait goes through tentarDormir, and both polling loops sleep intervaloMs between attempts.
 */
package br.com.zenmeren.http.integrador.v2.services;

import br.com.zenmeren.http.integrador.WatchFile;
import br.com.zenmeren.http.integrador.v2.exceptions.EmissaoEmProcessamentoException;
import br.com.zenmeren.http.integrador.v2.exceptions.SalvarArquivoEntradaException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutConsumoException;
import br.com.zenmeren.http.integrador.v2.exceptions.TimeoutRespostaException;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import static java.lang.String.format;

public class ProcessadorArquivoMotorOobjService {

    private static final Logger LOG = Logger.getLogger(ProcessadorArquivoMotorOobjService.class);
    /**
     * Number of extra consumption polls made when deleting an unconsumed input file fails with an
     * IOException.
     */
    private static final int MAXIMO_TENTATIVAS_AO_FALHAR_DELETAR_ARQUIVO = 5;
    /**
     * Input files of the requests under way in this process, shared by every instance.
     */
    private static final Set<String> LOTES_EM_PROCESSAMENTO = ConcurrentHashMap.newKeySet();

    /**
     * The four timing fields are unboxed where used, so none may be null. Worst case with esperaMs
     * 1000, intervaloMs 500, 10 send tries and 20 answer tries: 1000 + 10×500 + 1000 + 20×500 =
     * 17000 ms of sleeping. The cleanup polls add up to 5×500 more.
     */
    private final Long esperaMs;
    private final Long intervaloMs;
    private final Integer maximoTentativasEnvio;
    private final Integer maximoTentativasResposta;
    private final String pastaEntrada;
    private final String pastaSaida;

    public ProcessadorArquivoMotorOobjService(Long esperaMs, Long intervaloMs,
                                              Integer maximoTentativasEnvio, Integer maximoTentativasResposta,
                                              String pastaEntrada, String pastaSaida) {

        this.esperaMs = esperaMs;
        this.intervaloMs = intervaloMs;
        this.maximoTentativasEnvio = maximoTentativasEnvio;
        this.maximoTentativasResposta = maximoTentativasResposta;
        this.pastaEntrada = pastaEntrada;
        this.pastaSaida = pastaSaida;
    }

    public String processar(String nomeArquivoEntrada, String nomeArquivoSaida,
                            String conteudoArquivoEntrada) throws TimeoutConsumoException,
                                                                  EmissaoEmProcessamentoException,
                                                                  TimeoutRespostaException,
                                                                  SalvarArquivoEntradaException {

        // The lot is held until this request has its answer or gives up, so another request with
        // the same lot, even one arriving after the input was consumed, gets the conflict.
        final String loteEmProcessamento = Paths.get(pastaEntrada, nomeArquivoEntrada).toAbsolutePath().toString();
        // The check sits before the try, so a rejected request never reaches the finally and
        // cannot release the entry owned by the request already running.
        if (!LOTES_EM_PROCESSAMENTO.add(loteEmProcessamento)) {
            throw new EmissaoEmProcessamentoException(nomeArquivoEntrada);
        }
        try {
            // Clearing an old answer first matters because the answer loop returns any non-blank
            // file with this name, which would otherwise be taken as this request's reply.
            apagarArquivo(pastaSaida, nomeArquivoSaida);

            // Throws the conflict again if an input file with this name already exists, which
            // covers files the in-memory set does not know about.
            File arquivoEntrada = salvarArquivoEntrada(nomeArquivoEntrada, conteudoArquivoEntrada);
            LOG.debug(format("Arquivo de entrada salvo: %s, vou aguardar %sms para verificar se foi consumido.",
                    arquivoEntrada.getAbsolutePath(), esperaMs));
            tentarDormir(esperaMs);

            // Returns only once the input file is gone; otherwise a TimeoutConsumoException ends
            // processar before the answer is polled.
            verificarSeArquivoInternalizado(arquivoEntrada);

            LOG.info(format("Arquivo %s foi consumido, vou esperar %sms para verificar a resposta..",
                    arquivoEntrada.getAbsolutePath(), esperaMs));
            tentarDormir(esperaMs);

            return tentarConsumirArquivoResposta(nomeArquivoSaida);
        } finally {
            LOTES_EM_PROCESSAMENTO.remove(loteEmProcessamento);
        }
    }

    /**
     * Single overridable delete used by both private helpers and by the timeout cleanup.
     * Files.delete throws NoSuchFileException, an IOException, when the file is already gone.
     */
    protected void apagarArquivo(Path path) throws IOException {
        Files.delete(path);
    }

    /**
     * Each attempt reads and deletes the file. A blank, unreadable or absent file counts as a miss
     * followed by a sleep, including after the last miss. With 3 attempts and intervaloMs 500,
     * that is up to 3 reads and 1500 ms before the timeout; zero attempts throw at once.
     */
    private String tentarConsumirArquivoResposta(String nomeArquivo) throws TimeoutRespostaException {
        LOG.info(String.format("Verificando resposta (%s\\%s)...", pastaSaida, nomeArquivo));
        for (int tentativa = 1; tentativa <= maximoTentativasResposta; tentativa++) {

            String resposta = lerAndApagar(pastaSaida, nomeArquivo);
            if (StringUtils.isNotBlank(resposta)) {
                LOG.debug(String.format("Existe resposta (%s\\%s),vou retornar.", pastaSaida, nomeArquivo));
                LOG.debug(resposta);
                return resposta;
            } else {
                LOG.debug(format("Arquivo de resposta %s\\%s ainda não gerado ou houve alguma falha ao tentar ler. (%s\\%s)",
                        pastaSaida, nomeArquivo, tentativa, maximoTentativasResposta));
                LOG.debug(format("Vou esperar %sms para tentar de novo.", intervaloMs));
                tentarDormir(intervaloMs);
            }
        }
        throw new TimeoutRespostaException(format("Não obtive o arquivo de resposta %s\\%s a tempo, talvez na proxima emissão ele pergue a resposta.",
                pastaSaida, nomeArquivo));
    }

    private File salvarArquivoEntrada(String nomeArquivo, String conteudo) throws EmissaoEmProcessamentoException, SalvarArquivoEntradaException {
        LOG.debug(format("Vou tentar salvar o arquivo para internalizacao: %s\\%s", pastaEntrada, nomeArquivo));
        File arquivoEntrada = Paths.get(pastaEntrada, nomeArquivo).toFile();
        if (arquivoEntrada.exists()) {
            LOG.info(format("Ja existe um arquivo na pasta de internalizacao aguardando ser consumido: %s\\%s",
                    pastaEntrada, nomeArquivo));
            throw new EmissaoEmProcessamentoException(nomeArquivo);
        }
        try {
            Arquivo.salvarArquivo(arquivoEntrada, conteudo);
        } catch (IOException e) {
            // Wrapped so the controller, finding no specific mapping for this cause, answers 500.
            throw new SalvarArquivoEntradaException(e);
        }
        // Registers the file for removal when the JVM exits normally, so an input still waiting at
        // shutdown is not left behind.
        arquivoEntrada.deleteOnExit();
        return arquivoEntrada;
    }

    /**
     * On timeout, the input is withdrawn by deleting it and the original timeout is rethrown. If
     * the delete fails with an IOException, because the consumer holds the file or has already
     * removed it, up to five more polls run. If the file then disappears, the method returns and
     * processar goes on to await the answer; otherwise the inner call throws a new timeout. Any
     * other exception rethrows the original timeout.
     */
    private void verificarSeArquivoInternalizado(File arquivoEntrada) throws TimeoutConsumoException {
        String arquivoPath = arquivoEntrada.getAbsolutePath();

        try {
            verificarSeArquivoInternalizado(arquivoEntrada, maximoTentativasEnvio, intervaloMs);
        } catch (TimeoutConsumoException timeoutException) {
            LOG.info(format("Vou tentar apagar o arquivo %s não internalizado.", arquivoPath));
            try {
                apagarArquivo(arquivoEntrada.toPath());
            } catch (IOException e) {
                LOG.error(format("Falha ao tentar apagar o arquivo %s. Pode estar sendo processado. Vou tentar mais %s tentativas.", arquivoPath, MAXIMO_TENTATIVAS_AO_FALHAR_DELETAR_ARQUIVO), e);
                verificarSeArquivoInternalizado(arquivoEntrada, MAXIMO_TENTATIVAS_AO_FALHAR_DELETAR_ARQUIVO, intervaloMs);
                return;
            } catch (Exception e) {
                LOG.error(format("Erro inesperado ao tentar apagar arquivo %s.", arquivoPath), e);
                throw timeoutException;
            }
            LOG.info(format("Arquivo %s apagado com sucesso.", arquivoPath));
            throw timeoutException;
        }
    }

    /**
     * Existence is checked before each sleep, so an already consumed file returns without waiting;
     * maxTentativas of zero or less throws at once.
     */
    private void verificarSeArquivoInternalizado(File arquivoEntrada, int maxTentativas, long intervaloEntreTentativas) throws TimeoutConsumoException {
        String arquivoPath = arquivoEntrada.getAbsolutePath();

        LOG.info(format("Verificando se o arquivo %s foi internalizado", arquivoEntrada.getName()));
        for (int tentativa = 1; tentativa <= maxTentativas; tentativa++) {
            if (!arquivoEntrada.exists()) {
                LOG.info(format("Arquivo %s foi internalizado", arquivoPath));
                return;
            }
            LOG.debug(format("O arquivo %s ainda não foi consumido. (%s\\%s)", arquivoEntrada.getName(), tentativa, maxTentativas));
            LOG.debug(format("Vou esperar %sms para tentar de novo.", intervaloEntreTentativas));
            tentarDormir(intervaloEntreTentativas);
        }
        throw new TimeoutConsumoException(format("Arquivo %s não foi consumido a tempo.", arquivoPath));
    }

    /**
     * Returns empty when WatchFile reports no file or the file is not readable. The file is
     * deleted only when its content is non-blank, so an empty file still being written is read
     * again on the next attempt. A failed delete is only logged, and the content is still
     * returned.
     */
    private String lerAndApagar(String pasta, String nomeArquivo) {
        if (!WatchFile.arquivoExiste(pasta, nomeArquivo)) return StringUtils.EMPTY;

        File arquivo = Paths.get(pasta, nomeArquivo).toFile();

        if (!arquivo.canRead()) {
            LOG.debug(format("Arquivo não está disponivel pra leitura: %s\\%s", pasta, nomeArquivo));
            return StringUtils.EMPTY;
        }

        String conteudo = Arquivo.getConteudos(arquivo);
        try {
            if (StringUtils.isNotBlank(conteudo))
                apagarArquivo(arquivo.toPath());
        } catch (Exception e) {
            LOG.warn(format("Não conseguir apagar o arquivo: %s\\%s", pasta, nomeArquivo), e);
        }
        return conteudo;
    }

    /**
     * Best-effort removal: a missing file returns early and a failed delete is only logged, so
     * processar continues either way.
     */
    private void apagarArquivo(String pasta, String nomeArquivo) {
        if (!WatchFile.arquivoExiste(pasta, nomeArquivo)) return;

        File arquivo = Paths.get(pasta, nomeArquivo).toFile();

        try {
            apagarArquivo(arquivo.toPath());
        } catch (Exception e) {
            LOG.warn(format("Não conseguir apagar o arquivo: %s\\%s", pasta, nomeArquivo), e);
        }
    }

    /**
     * Restores the interrupt flag. Thread.sleep throws at once while the flag is set and clears
     * it, and this catch sets it again. As a result, every later wait in the request is skipped,
     * and the remaining polls run back to back until their attempts run out.
     */
    private void tentarDormir(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            LOG.warn("Nao consegui colocar a thread para dormir,a requisição vai ser encerrada.", e);
            Thread.currentThread().interrupt();
        }
    }
}
