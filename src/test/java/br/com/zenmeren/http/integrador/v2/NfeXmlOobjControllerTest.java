/*
 * Drives the Base64 XML controller through the V2 container, while the motor helper plays the
 * engine. The client posts Base64 XML. The controller writes the decoded XML as an input file and
 * waits for the engine's reply, then returns that reply re-encoded in Base64 inside conteudo.
 */
package br.com.zenmeren.http.integrador.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.http.integrador.IntegradorTestBase;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The SINCRONA_OOBJ controller: Base64 XML in, the engine's answer in Base64 out.
 */
class NfeXmlOobjControllerTest extends IntegradorTestBase {

    private static final Path ENTRADA = RAIZ.resolve("oobj/entrada");
    private static final Path SAIDA = RAIZ.resolve("oobj/saida");
    private static String url;

    @BeforeAll
    static void iniciar() throws Exception {
        // 50 ms waits and 10 tries each, so a test without an engine fails in about half a second
        // instead of hanging.
        url = iniciar(TipoIntegracaoHttp.SINCRONA_OOBJ, ENTRADA, SAIDA, HttpConfigV2.HttpConfigV2Builder.builder()
                .tempoEsperaMs(50).intervaloEntreTentativasMs(50).maximoTentativasEnvio(10).maximoTentativasResposta(10).build());
    }

    @ParameterizedTest
    @CsvSource({"emissao, lote-", "inutilizacao, inut-", "cancelamento, loteevento-"})
    void operacaoDecodificaOXmlEDevolveARespostaEmBase64(String operacao, String prefixo) throws Exception {
        // The accented letter checks that UTF-8 survives both the decoding and the file write.
        String xml = "<enviNFe><idLote>5</idLote><xObs>Emissão</xObs></enviNFe>";
        // The reply is longer than 76 characters, where MIME Base64 would break the line. The
        // basic decoder used below rejects line breaks.
        String respostaMotor = "<retEnviNFe><cStat>104</cStat><xMotivo>Lote processado, com uma linha mais longa que 76 caracteres</xMotivo></retEnviNFe>";
        CompletableFuture<String> motor = motor(ENTRADA, SAIDA, prefixo, respostaMotor);

        HttpResponse<String> resposta = enviar("POST", url + "/api/nfe/" + operacao,
                "{\"conteudo\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}");

        assertEquals(200, resposta.statusCode());
        // The engine read plain XML, so the controller decoded the Base64 before writing the file.
        assertEquals(xml, motor.get());
        String conteudo = JsonParser.parseString(resposta.body()).getAsJsonObject().get("conteudo").getAsString();
        assertEquals(respostaMotor, new String(Base64.getDecoder().decode(conteudo), StandardCharsets.UTF_8));
    }
}
