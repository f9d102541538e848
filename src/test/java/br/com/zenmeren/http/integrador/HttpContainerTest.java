/*
 * Exercises the V1 container over real HTTP: the action comes from the acao query parameter and
 * the JSON body from the request. A single container is started for the class with a custom
 * response header. Before each test both folders are emptied and mtp is rewritten with a printer
 * and a UF, so each test starts from the same files. Most tests assert the reply and also what the
 * container left in the input folder, often that it wrote nothing.
 */
package br.com.zenmeren.http.integrador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The V1 container (PADRAO), routed by ?acao=.
 */
class HttpContainerTest extends IntegradorTestBase {

    /**
     * Both folders sit under the shared settings root and are emptied before every test.
     */
    private static final Path ENTRADA = RAIZ.resolve("v1/entrada");
    private static final Path SAIDA = RAIZ.resolve("v1/saida");
    /**
     * This is only the tail of a body: it has no opening brace and exactly one closing brace.
     * Callers put the config part in front, and the invalid-field test relies on there being a
     * single "}" to replace.
     */
    private static final String INUTILIZACAO = "'cUf':'35','ano':'26','serie':'1','nNfIni':'10','nNfFin':'12','tpAmb':'2','justificativa':'pulo'}";
    /**
     * Ends in "/?acao=", so each helper just appends the action.
     */
    private static String url;

    @BeforeAll
    static void iniciar() throws Exception {
        // The extra header must be configured before the container starts. The tests then check
        // that it appears on normal replies and on the unknown-action reply.
        configurar("http-response-headers", "X-Integrador=v1");
        url = iniciar(TipoIntegracaoHttp.PADRAO, ENTRADA, SAIDA, null) + "/?acao=";
    }

    @BeforeEach
    void limparPastas() throws Exception {
        limpar(ENTRADA, SAIDA);
        // Tests that need no printer or no UF overwrite mtp again after this.
        configurar("mtp", "IMPRESSORA_NORMAL=CAIXA1", "EMIT_ENDER_SIGLA_UF=SP");
    }

    private static HttpResponse<String> post(String acao, String corpo) {
        return enviar("POST", url + acao, json(corpo));
    }

    private static String lerEntrada(String nome) throws Exception {
        return Files.readString(ENTRADA.resolve(nome));
    }

    @Test
    void impressaoImprimeAsLinhasNaImpressoraConfigurada() throws Exception {
        // With IMPRESSORA_NORMAL=CAIXA1, the output goes to impressoras/CAIXA1.txt: one line per
        // piece of conteudo, followed by a run of empty lines. endsWith copes with whatever an
        // earlier print left in the file.
        HttpResponse<String> resposta = post("impressao", "{'config':{'integracao':'oobj'},'conteudo':'A;B','separador':';'}");

        assertEquals(200, resposta.statusCode());
        assertEquals("true", resposta.body());
        assertEquals("v1", resposta.headers().firstValue("X-Integrador").orElse(null));
        assertTrue(Files.readString(RAIZ.resolve("impressoras/CAIXA1.txt")).endsWith("A\nB\n\n\n\n\n\n\n\n\n\n"));
        // "|" is a regex metacharacter, so a regex split would give "C", "|" and "D". The expected
        // "C\nD" shows the separator is taken literally.
        post("impressao", "{'config':{'integracao':'oobj'},'conteudo':'C|D','separador':'|'}");
        assertTrue(Files.readString(RAIZ.resolve("impressoras/CAIXA1.txt")).endsWith("C\nD\n\n\n\n\n\n\n\n\n\n"));
    }

    @Test
    void emissaoGravaOLoteComONumeroDoIdLote() throws Exception {
        // The body is stored byte for byte. The lot number is taken from idLote, so 77 gives
        // loteNfce-77.xml, and the reply names the response file the client should poll for.
        String xml = URLEncoder.encode("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>77</idLote></enviNFe>",
                StandardCharsets.UTF_8);
        String corpo = json("{'config':{'integracao':'oobj'},'conteudo':'" + xml + "'}");

        HttpResponse<String> resposta = enviar("POST", url + "emissao", corpo);

        assertEquals("respLoteNfce-77.xml", resposta.body());
        assertEquals(corpo, lerEntrada("loteNfce-77.xml"));
    }

    @Test
    void emissaoComRespostaAnteriorDevolveONomeSemGravarEntrada() throws Exception {
        // vendaId 42, idPDV 7 and serie 1 pad to 000042, 007 and 001, and today's ddMMyy is added.
        // A response under that name already exists, so the container returns the name and writes
        // no input.
        Files.writeString(SAIDA.resolve("respSimplhttp-000042007001" + DateTimeFormatter.ofPattern("ddMMyy").format(LocalDate.now()) + ".txt"), "{}");

        HttpResponse<String> resposta = post("emissao", "{'config':{'integracao':'yrest','idPDV':'7','serie':'1','vendaId':'42'}}");

        assertEquals(200, resposta.statusCode());
        assertTrue(resposta.body().startsWith("respSimplhttp-000042007001"));
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void emissaoOutbackComIdContaUnicoNoLimiteERecusada() throws Exception {
        // The last H2 field is the unique account id. A value equal to the limit in the message is
        // refused with 400 before any file is written.
        String conteudo = URLEncoder.encode("H2|7|123|x|y|z|92233720", StandardCharsets.UTF_8);

        HttpResponse<String> resposta = post("emissao", "{'config':{'integracao':'outback','serie':'1'},'conteudo':'" + conteudo + "'}");

        assertEquals(400, resposta.statusCode());
        assertTrue(resposta.body().contains("Campo Id Conta ùnico com valor maior ou igual a 92233720"));
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void acompanhamentoDevolveEApagaAResposta() throws Exception {
        // Reads the response named by nomeacompanhamento from the output folder, returns it and
        // deletes it.
        Files.writeString(SAIDA.resolve("resp-1.txt"), "{\"ok\":1}");

        HttpResponse<String> resposta = enviar("GET", url + "acompanhamento&nomeacompanhamento=resp-1.txt", null);

        assertEquals(200, resposta.statusCode());
        assertEquals("{\"ok\":1}", resposta.body());
        assertFalse(Files.exists(SAIDA.resolve("resp-1.txt")));
    }

    @Test
    void acompanhamentoEsperaARespostaSerEscritaAteOFim() throws Exception {
        // The request is sent before the file exists. The file is then created empty and only
        // filled 300 ms later, and the reply must be the final content, so an empty file is not
        // taken as the answer.
        CompletableFuture<HttpResponse<String>> resposta = CompletableFuture.supplyAsync(
                () -> enviar("GET", url + "acompanhamento&nomeacompanhamento=resp-3.txt", null));
        Files.createFile(SAIDA.resolve("resp-3.txt"));
        Thread.sleep(300);
        Files.writeString(SAIDA.resolve("resp-3.txt"), "{\"ok\":3}");

        assertEquals("{\"ok\":3}", resposta.get().body());
    }

    @Test
    void acompanhamentoRespeitaAsRegrasDeNomeIntegracaoETempo() throws Exception {
        // The response is written in UTF-8 with accented letters. The integration named in the
        // POST body returns it without accents, as "acao".
        Files.writeString(SAIDA.resolve("resp-2.txt"), "ação", StandardCharsets.UTF_8);
        Files.writeString(RAIZ.resolve("v1/segredo.txt"), "x");

        HttpResponse<String> micros = enviar("POST", url + "acompanhamento&nomeacompanhamento=resp-2.txt", json("{'integracao':'micros'}"));
        // A name that climbs out of the output folder is refused, and the file it points at is
        // left in place.
        HttpResponse<String> fora = enviar("GET", url + "acompanhamento&nomeacompanhamento=../segredo.txt", null);
        // Nothing ever writes this name, so after the container's one-second timeout it answers
        // 400 with an empty body.
        HttpResponse<String> semResposta = enviar("GET", url + "acompanhamento&nomeacompanhamento=nunca.txt", null);

        assertEquals("acao", micros.body());
        assertEquals(400, fora.statusCode());
        assertEquals("Request com parametros invalidos", fora.body());
        assertTrue(Files.exists(RAIZ.resolve("v1/segredo.txt")));
        assertEquals(400, semResposta.statusCode());
        assertEquals("", semResposta.body());
    }

    @Test
    void cancelarnotaGravaOLayoutDoTipoDeIntegracao() throws Exception {
        // Holds the rest of config plus the note's fields, with %s standing for the access key.
        // Each call below completes it with a different integration type.
        String dados = "'emitCpfCnpj':'" + CNPJ + "','idPDV':'3'},'chaveAcesso':'%s','justificativa':'erro','protocolo':'135'}";

        String txt = post("cancelarnota", "{'config':{'integracao':'oobj'," + String.format(dados, CHAVE_NFCE)).body();
        String nfe = post("cancelarnota", "{'config':{'integracao':'nfe-xml-sefaz'," + String.format(dados, CHAVE_NFCE)).body();
        String chaveSat = "35261212345678000195590000012340001231234565";
        String cfe = post("cancelarnota", "{'config':{'integracao':'cfe-xml-sefaz'," + String.format(dados, chaveSat)).body();

        // The reply's digits are the lot number, and the input file carries the same number.
        String loteTxt = txt.replaceAll("\\D", "");
        assertEquals("respLoteeventonfce-" + loteTxt + ".xml", txt);
        // Expected TXT event layout: header, lot, key with event code 110111, emitter, reason with
        // protocol, and a line starting with the idPDV.
        assertEquals("EVENTO|1|\nA|1.00|" + loteTxt + "|\nB|35|2|" + CHAVE_NFCE + "||110111|||\nB02|" + CNPJ
                + "|\nC|Cancelamento\nC02|135|erro|\nD|3|null", lerEntrada("loteeventonfce-" + loteTxt + ".xml"));
        // Each input name is the reply name without its "resp" prefix, with the first letter
        // lower-cased.
        String evento = lerEntrada(nfe.replace("respEvento", "evento"));
        assertTrue(evento.contains("<tpEvento>110111</tpEvento>") && evento.contains("<chNFe>" + CHAVE_NFCE + "</chNFe>")
                && evento.contains("<nProt>135</nProt>") && evento.contains("<cOrgao>35</cOrgao>"), evento);
        assertTrue(lerEntrada(cfe.replace("respCfecanc", "cfecanc")).contains("chCanc=\"CFe" + chaveSat + "\""));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', quoteCharacter = '"', value = {
        "oobj;'justificativa':'j';Requisicao de cancelamento invalida, chave de acesso nao informada",
        "oobj;'chaveAcesso':'" + CHAVE_NFCE + "';Requisicao de cancelamento invalida, justificativa nao informada",
        "nfe-xml-sefaz;'chaveAcesso':'" + CHAVE_NFCE + "','justificativa':'j';Numero de Protocolo invalido"})
    void cancelarnotaRecusaCampoAusenteSemGravarArquivo(String integracao, String campos, String mensagem) throws Exception {
        HttpResponse<String> resposta = post("cancelarnota", "{'config':{'integracao':'" + integracao + "','emitCpfCnpj':'" + CNPJ + "'}," + campos + "}");

        assertEquals(400, resposta.statusCode());
        assertEquals(mensagem, resposta.body());
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void cancelarnotaTxtSemUfNosDadosFixosERecusada() throws Exception {
        // Rewrites mtp without EMIT_ENDER_SIGLA_UF, which the TXT layout needs, so the request
        // fails and nothing is written.
        configurar("mtp");

        HttpResponse<String> resposta = post("cancelarnota", "{'config':{'integracao':'yrest','emitCpfCnpj':'" + CNPJ
                + "'},'chaveAcesso':'" + CHAVE_NFCE + "','justificativa':'j'}");

        assertEquals("Falha ao solicitar cancelamento: UF não definida nos dados fixos", resposta.body());
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void reimprimirGravaAChaveComAImpressoraPadrao() throws Exception {
        // With an empty config the printer falls back to IMPRESSORA_NORMAL from mtp. The file
        // holds a default-printer line and then a line with the key and the printer.
        HttpResponse<String> resposta = post("reimprimir", "{'config':{},'chaveAcesso':'" + CHAVE_NFCE + "'}");

        assertEquals("true", resposta.body());
        String[] gravados = arquivos(ENTRADA);
        assertEquals(1, gravados.length);
        assertTrue(gravados[0].matches("impressao-\\d+\\.txt"));
        assertEquals("IMPRESSORA_PADRAO;CAIXA1\n" + CHAVE_NFCE + ";CAIXA1\n", lerEntrada(gravados[0]));
    }

    @Test
    void reimprimirEscolheAImpressoraPorEmitenteESerieOuPdvNoSat() throws Exception {
        // With per-CNPJ-and-series printing switched on, printers come from mtp-<digits of the
        // CNPJ>, keyed as IMPRESSORA_NORMAL.<number>. The formatted CNPJ in the request still
        // finds the digits-only file.
        configurar("mtp", "IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE=true");
        configurar("mtp-" + CNPJ, "IMPRESSORA_NORMAL.1=SERIE1", "IMPRESSORA_NORMAL.7=PDV7");
        String config = "{'config':{'emitCpfCnpj':'12.345.678/0001-95','idPDV':'7'},'chaveAcesso':'";

        // The first key is matched by its series (1, giving SERIE1). The second key is matched by
        // idPDV (7, giving PDV7).
        post("reimprimir", config + CHAVE_NFCE + "'}");
        post("reimprimir", config + "35261212345678000195590000012340001231234565'}");

        // The two files are joined, so the check does not depend on which one sorts first.
        String gravado = lerEntrada(arquivos(ENTRADA)[0]) + lerEntrada(arquivos(ENTRADA)[1]);
        assertTrue(gravado.contains(CHAVE_NFCE + ";SERIE1") && gravado.contains("1231234565;PDV7"), gravado);
    }

    @Test
    void reimprimirSemImpressoraERecusado() throws Exception {
        // With no printer configured, the request is refused and no file is written.
        configurar("mtp");

        HttpResponse<String> resposta = post("reimprimir", "{'config':{},'chaveAcesso':'" + CHAVE_NFCE + "'}");

        assertEquals(400, resposta.statusCode());
        assertEquals("Nenhuma impressora identificada.", resposta.body());
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void inutilizacaoGravaXmlOuTxtConformeOTipo() throws Exception {
        // The XML type writes <digits>-inut.xml with the CNPJ and model 55. The TXT type strips
        // the formatting from the CNPJ. Any other type is refused.
        String xml = post("inutilizacao", "{'config':{'integracao':'nfe-xml-sefaz','emitCpfCnpj':'" + CNPJ + "'}," + INUTILIZACAO).body();
        String txt = post("inutilizacao", "{'config':{'integracao':'yrest','emitCpfCnpj':'12.345.678/0001-95'}," + INUTILIZACAO).body();
        HttpResponse<String> outro = post("inutilizacao", "{'config':{'integracao':'micros'}," + INUTILIZACAO);

        assertTrue(xml.matches("\\d+-inut\\.xml"), xml);
        String inut = lerEntrada(xml);
        assertTrue(inut.contains("<inutNFe") && inut.contains("<CNPJ>" + CNPJ + "</CNPJ><mod>55</mod><serie>1</serie><nNFIni>10</nNFIni>"), inut);
        assertEquals("A|2|35|26|" + CNPJ + "|1|10|12|pulo", lerEntrada(txt));
        assertEquals(400, outro.statusCode());
        assertEquals("Inutilizacao para esse tipo de integracao nao implementado", outro.body());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', quoteCharacter = '"', value = {
        "'cUf':'99';Codigo da UF invalido", "'ano':'x';Ano invalido",
        "'config':{'integracao':'nfe-xml-sefaz','emitCpfCnpj':'12345678000100'};CNPJ invalido",
        "'serie':'';Serie invalida", "'nNfIni':'a';Numero inicial da inutilizacao invalido",
        "'nNfFin':'';Numero final da inutilizacao invalido", "'tpAmb':'3';Tipo de ambiente invalido",
        "'justificativa':'';Justificativa invalida"})
    void inutilizacaoXmlRecusaCampoInvalidoSemGravarArquivo(String campo, String mensagem) throws Exception {
        // Gson keeps the last value of a repeated name, so the field under test goes last.
        HttpResponse<String> resposta = post("inutilizacao", "{'config':{'integracao':'nfe-xml-sefaz','emitCpfCnpj':'" + CNPJ
                + "'}," + INUTILIZACAO.replace("}", "," + campo + "}"));

        assertEquals(400, resposta.statusCode());
        assertEquals(mensagem, resposta.body());
        assertArrayEquals(new String[0], arquivos(ENTRADA));
    }

    @Test
    void acaoDesconhecidaEOptions() {
        // An unknown action still gets the configured header. OPTIONS answers any action with "OK"
        // and the allowed methods.
        HttpResponse<String> desconhecida = post("xyz", "{}");
        HttpResponse<String> options = enviar("OPTIONS", url + "emissao", null);

        assertEquals("Falha ao executar a acao \"xyz\", ela esta incorreta ou nao foi implementada", desconhecida.body());
        assertEquals("v1", desconhecida.headers().firstValue("X-Integrador").orElse(null));
        assertEquals("POST, OPTIONS", options.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertEquals("OK", options.body());
    }
}
