package br.com.zenmeren.motor;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Stand-in for the emission engine, a separate program that this integrator only feeds through
 * folders. It takes away each input file once it has stopped changing, and writes into the output
 * folder, under the name that TIPO_INTEGRACAO pairs with the input name, a JSON object with the
 * input's name, lot and size. The answer is written aside and then moved into place, so a reader
 * never sees it half-written. Usage: MotorEmissao pastaEntrada pastaSaida.
 */
public class MotorEmissao implements Runnable {

    private static final Logger LOG = Logger.getLogger(MotorEmissao.class);
    private static final long INTERVALO_MS = 100;
    private static final String LOTE = "{0}";

    private final Path pastaEntrada;
    private final Path pastaSaida;
    /**
     * Size and modification time of each input file at the last look.
     */
    private Map<Path, String> vistos = new HashMap<>();

    public MotorEmissao(Path pastaEntrada, Path pastaSaida) throws IOException {
        this.pastaEntrada = Files.createDirectories(pastaEntrada);
        this.pastaSaida = Files.createDirectories(pastaSaida);
    }

    public static void main(String[] args) throws IOException {
        new MotorEmissao(Paths.get(args[0]), Paths.get(args[1])).run();
    }

    @Override
    public void run() {
        LOG.info("Motor de emissao observando " + pastaEntrada.toAbsolutePath());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                processarPendentes();
                Thread.sleep(INTERVALO_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                LOG.error("Falha ao processar a pasta de entrada", e);
            }
        }
    }

    private void processarPendentes() throws IOException {
        Map<Path, String> atuais = new HashMap<>();
        try (DirectoryStream<Path> arquivos = Files.newDirectoryStream(pastaEntrada, Files::isRegularFile)) {
            for (Path arquivo : arquivos) {
                String assinatura = Files.size(arquivo) + ":" + Files.getLastModifiedTime(arquivo).toMillis();
                if (assinatura.equals(vistos.get(arquivo))) {
                    responder(arquivo);
                } else {
                    atuais.put(arquivo, assinatura);
                }
            }
        }
        vistos = atuais;
    }

    private void responder(Path entrada) throws IOException {
        String nome = entrada.getFileName().toString();
        long tamanho = Files.size(entrada);
        Files.delete(entrada);

        String[] loteESaida = loteESaida(nome);
        if (loteESaida == null) {
            LOG.info("Arquivo consumido sem resposta: " + nome);
            return;
        }
        JsonObject resposta = new JsonObject();
        resposta.addProperty("arquivo", nome);
        resposta.addProperty("lote", loteESaida[0]);
        resposta.addProperty("tamanho", tamanho);

        Path temporario = pastaSaida.resolve("." + loteESaida[1] + ".tmp");
        Files.write(temporario, resposta.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporario, pastaSaida.resolve(loteESaida[1]), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Resposta gravada: " + loteESaida[1]);
    }

    /**
     * The lot and the output name for an input name; of the patterns that match, the longest is the
     * most specific. Null when no pattern matches.
     */
    private static String[] loteESaida(String nomeEntrada) {
        String[] melhor = null;
        int tamanhoMelhor = -1;
        for (TIPO_INTEGRACAO tipo : TIPO_INTEGRACAO.values()) {
            String[][] pares = {
                    {tipo.getNomeArquivoEntrada(), tipo.getNomeArquivoSaida()},
                    {tipo.getNomeArquivoEntradaParaCancelamento(), tipo.getNomeArquivoSaidaParaCancelamento()},
                    {tipo.getNomeArquivoEntradaInutilizacao(), tipo.getNomeArquivoSaidaInutilizacao()}};
            for (String[] par : pares) {
                int posicao = par[0].indexOf(LOTE);
                if (posicao < 0 || par[0].length() <= tamanhoMelhor) {
                    continue;
                }
                Matcher matcher = Pattern.compile(Pattern.quote(par[0].substring(0, posicao)) + "(.+)"
                        + Pattern.quote(par[0].substring(posicao + LOTE.length()))).matcher(nomeEntrada);
                if (matcher.matches()) {
                    melhor = new String[] {matcher.group(1), MessageFormat.format(par[1], matcher.group(1))};
                    tamanhoMelhor = par[0].length();
                }
            }
        }
        return melhor;
    }
}
