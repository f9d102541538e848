/*
 * Checks the lot numbers NumeroLoteProvider.gerar builds for each integration type, from the same
 * URL-encoded JSON body the containers receive. Padded fields from the H2 line, from config or
 * from the XML are joined with today's date. The tests also cover the fallback to a generated id
 * and the sequential counter stored in the settings root.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.http.integrador.IntegradorTestBase;
import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The lot numbers as NumeroLoteProvider picks their generator by integration type.
 */
class NumeroLoteProviderTest extends IntegradorTestBase {

    /**
     * The %s is idLote. The ide holds cNF, serie and nNF for the types that build the lot from
     * them.
     */
    private static final String ENVI_NFE = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>%s</idLote><NFe><infNFe>"
            + "<ide><cNF>12345678</cNF><serie>123</serie><nNF>987654321</nNF></ide></infNFe></NFe></enviNFe>";

    /**
     * Wraps the content the way a client sends it, as URL-encoded conteudo next to config.
     */
    private static String emissao(String config, String conteudo) {
        return json("{'config':{" + config + "},'conteudo':'" + URLEncoder.encode(conteudo, StandardCharsets.UTF_8) + "'}");
    }

    private static String hoje(String padrao) {
        return new SimpleDateFormat(padrao).format(new Date());
    }

    @Test
    void microsUsaPdvContaESerieDoGrupoH2() throws Exception {
        // H2 carries PDV 7 and account 123, which pad to 0007 and 00000123. Series 1 gives 01,
        // then ddMM follows.
        String h2 = "H1|x\nH2|7|123|a\n";

        assertEquals("000700000123" + "01" + hoje("ddMM"), NumeroLoteProvider.gerar(TIPO_INTEGRACAO.MICROS, emissao("'serie':'1'", h2)));
        // Without serie, idPDV 5 fills the same two places as 05.
        assertEquals("000700000123" + "05" + hoje("ddMM"), NumeroLoteProvider.gerar(TIPO_INTEGRACAO.MICROS, emissao("'idPDV':'5'", h2)));
    }

    @Test
    void outbackUsaContaUnicaEConta() throws Exception {
        // The seventh H2 field, 555, pads to 00000555 and account 123 to 000123. With no seventh
        // field, that part is all zeros.
        assertEquals("00000555" + "000123" + hoje("ddMM"),
                NumeroLoteProvider.gerar(TIPO_INTEGRACAO.OUTBACK, emissao("", "H2|7|123|a|b|c|555")));
        assertEquals("00000000" + "000123" + hoje("ddMM"), NumeroLoteProvider.gerar(TIPO_INTEGRACAO.CIELO_POS, emissao("", "H2|7|123")));
    }

    @Test
    void tincUsaVendaPdvESerieDaConfiguracao() throws Exception {
        // vendaId 42, idPDV 7 and serie 1 pad to 000042, 007 and 001, then ddMMyy follows. The
        // content is not used.
        assertEquals("000042007001" + hoje("ddMMyy"),
                NumeroLoteProvider.gerar(TIPO_INTEGRACAO.YREST_TINC, emissao("'vendaId':'42','idPDV':'7','serie':'1'", "")));
    }

    @Test
    void oobjUsaOIdLoteESefazOCnfSerieENumeroAte15Caracteres() throws Exception {
        String xml = String.format(ENVI_NFE, "4321");

        assertEquals("4321", NumeroLoteProvider.gerar(TIPO_INTEGRACAO.NFCE_XML_OOBJ, emissao("", xml)));
        // cNF 12345678, serie 123 and nNF 987654321 join into 20 digits, and the first 15 are
        // kept: 123456781239876.
        assertEquals("123456781239876", NumeroLoteProvider.gerar(TIPO_INTEGRACAO.NFE_XML_SEFAZ, emissao("", xml)));
        // Content that is not XML still yields a numeric lot.
        assertTrue(NumeroLoteProvider.gerar(TIPO_INTEGRACAO.NFCE_XML_SEFAZ, emissao("", "nao e xml")).matches("\\d+"));
    }

    @Test
    void sovosUsaOIdTrocandoDoisPontosOuGeraUmId() throws Exception {
        // Colons in id become hyphens. With no id, a ten-character lowercase hex string is
        // generated.
        assertEquals("lote-12", NumeroLoteProvider.gerar(TIPO_INTEGRACAO.SOVOS_JSON, "{\"id\":\"lote:12\"}"));
        assertTrue(NumeroLoteProvider.gerar(TIPO_INTEGRACAO.SOVOS_JSON, "{}").matches("[0-9a-f]{10}"));
    }

    @Test
    void sequencialGuardaOUltimoNumeroNaPastaRaiz() throws Exception {
        // The no-argument form and a type without its own rule both draw on one counter. It is
        // saved in ultimo-numero-lote.properties, so the second number is exactly one more than
        // the first.
        int primeiro = Integer.parseInt(NumeroLoteProvider.gerar());
        String segundo = NumeroLoteProvider.gerar(TIPO_INTEGRACAO.NFE_XML_OOBJ, "{}");

        assertEquals(String.valueOf(primeiro + 1), segundo);
        assertTrue(Files.readString(RAIZ.resolve("ultimo-numero-lote.properties")).contains("ultimo-numero-lote=" + segundo));
    }
}
