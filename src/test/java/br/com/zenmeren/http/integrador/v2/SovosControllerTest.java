/*
 * Drives a V2 JSON controller through a container that needs a token header. The test's motor
 * helper plays the engine. A request body becomes an input file named after its id. The controller
 * waits for the reply and answers with the engine's JSON or an errors body, choosing among the
 * statuses checked here: 200, 400, 401, 404, 405, 409 and 504.
 */
package br.com.zenmeren.http.integrador.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.http.integrador.IntegradorTestBase;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The SOVOS controller through the V2 container, with the test playing the engine.
 */
class SovosControllerTest extends IntegradorTestBase {

    private static final Path ENTRADA = RAIZ.resolve("sovos/entrada");
    private static final Path SAIDA = RAIZ.resolve("sovos/saida");
    private static String url;

    @BeforeAll
    static void iniciar() throws Exception {
        // Requests need X-Token with the configured value. Short waits and ten tries make timeouts
        // come back quickly.
        url = iniciar(TipoIntegracaoHttp.SOVOS, ENTRADA, SAIDA, HttpConfigV2.HttpConfigV2Builder.builder()
                .authHeader("X-Token").authHeaderValue("segredo").tempoEsperaMs(50).intervaloEntreTentativasMs(50)
                .maximoTentativasEnvio(10).maximoTentativasResposta(10).build());
    }

    private static HttpResponse<String> post(String endpoint, String corpo) {
        // Adds the token header, since without it every call is refused with 401.
        return enviar("POST", url + endpoint, corpo, "X-Token", "segredo");
    }

    @ParameterizedTest
    @CsvSource({"/api/nfce, nfce-json-sovos-lote-1", "/api/nfce/disabling, nfce-json-sovos-inut-lote-1",
        "/api/nfce/revoke, nfce-json-sovos-canc-lote-1"})
    void operacaoEntregaOConteudoAoMotorEDevolveSuaResposta(String endpoint, String prefixo) throws Exception {
        CompletableFuture<String> motor = motor(ENTRADA, SAIDA, prefixo + ".", "{\"protocolo\":\"135\"}");

        HttpResponse<String> resposta = post(endpoint, "{\"id\":\"lote:1\"}");

        assertEquals(200, resposta.statusCode());
        assertEquals("{\"protocolo\":\"135\"}", resposta.body());
        // The body reached the engine unchanged, and the engine's JSON came back unchanged.
        assertEquals("{\"id\":\"lote:1\"}", motor.get());
    }

    @Test
    void consultaEGatilhoDeAtualizacaoRespondemObjetoVazio() {
        assertEquals("{}", enviar("GET", url + "/api/nfce", null, "X-Token", "segredo").body());
        assertEquals("{}", post("/api/updates/trigger", "").body());
    }

    @Test
    void roteamento() {
        HttpResponse<String> semRota = post("/api/nada", "{}");
        // PUT on a known path gives 405 with an Allow header. The trailing slash still matches the
        // route.
        HttpResponse<String> metodo = enviar("PUT", url + "/api/nfce/", "{}", "X-Token", "segredo");
        // The preflight carries no token yet gets 204. Its allowed headers include the configured
        // token header name.
        HttpResponse<String> preflight = enviar("OPTIONS", url + "/api/nfce", null);
        HttpResponse<String> semToken = enviar("POST", url + "/api/nfce", "{\"id\":\"x\"}");
        HttpResponse<String> tokenErrado = enviar("POST", url + "/api/nfce", "{\"id\":\"x\"}", "X-Token", "outro");

        assertEquals(404, semRota.statusCode());
        assertEquals(405, metodo.statusCode());
        String permitidos = metodo.headers().firstValue("Allow").orElse("");
        assertTrue(permitidos.contains("POST") && permitidos.contains("GET"), permitidos);
        assertEquals(204, preflight.statusCode());
        assertEquals("Content-Type, X-Token", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals(401, semToken.statusCode());
        assertEquals(401, tokenErrado.statusCode());
    }

    @Test
    void entradaPendenteOuMotorParadoRespondemConflitoOuTimeout() throws Exception {
        // A file is already waiting under the name this request's id maps to. The controller
        // answers 409 and leaves the file in place.
        Files.writeString(ENTRADA.resolve("nfce-json-sovos-pendente.txt"), "{}");
        // This engine consumes the "sem-resposta" file but never writes a reply.
        CompletableFuture<String> motorSemResposta = motor(ENTRADA, SAIDA, "nfce-json-sovos-sem-resposta.", null);

        HttpResponse<String> conflito = post("/api/nfce", "{\"id\":\"pendente\"}");
        // No engine takes "parado", so the container gives 504 and removes the input file it
        // wrote.
        HttpResponse<String> naoConsumido = post("/api/nfce", "{\"id\":\"parado\"}");
        // The colon maps the id to the file the silent engine takes, so this timeout comes after
        // the file was consumed.
        HttpResponse<String> semResposta = post("/api/nfce", "{\"id\":\"sem:resposta\"}");

        assertEquals(409, conflito.statusCode());
        assertTrue(conflito.body().startsWith("{\"errors\":[\"Já existe um documento"), conflito.body());
        assertTrue(Files.exists(ENTRADA.resolve("nfce-json-sovos-pendente.txt")));
        assertEquals(504, naoConsumido.statusCode());
        assertFalse(Files.exists(ENTRADA.resolve("nfce-json-sovos-parado.txt")));
        assertEquals(504, semResposta.statusCode());
        assertEquals("{\"errors\":[\"Sistema emissor não respondeu a tempo.\"]}", semResposta.body());
        // Waits for the engine loop to finish, so it cannot take a file from a later test.
        motorSemResposta.get();
    }

    @Test
    void corpoVazioOuRespostaComErrosRespondem400() throws Exception {
        // An engine reply that has errors is passed through with status 400.
        motor(ENTRADA, SAIDA, "nfce-json-sovos-rejeitada.", "{\"errors\":[\"cfop invalido\"]}");

        // An empty body is refused with 400 before any file is written.
        HttpResponse<String> vazio = post("/api/nfce", "");
        HttpResponse<String> rejeitada = post("/api/nfce", "{\"id\":\"rejeitada\"}");

        assertEquals(400, vazio.statusCode());
        assertEquals("{\"errors\":[\"Conteudo da requisição não pode ser vazio.\"]}", vazio.body());
        assertEquals(400, rejeitada.statusCode());
        assertEquals("{\"errors\":[\"cfop invalido\"]}", rejeitada.body());
    }
}
