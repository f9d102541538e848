package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SovosJsonNumeroLoteGenerator implements NumeroLoteGenerator {

    private static final String ID_FIELD = "id";
    private static final Integer ID_LENGTH = 10;
    private static final Logger LOG = Logger.getLogger(SovosJsonNumeroLoteGenerator.class);

    /**
     * Verificar se o gerador reconhece o determinado tipo de integração passado por parâmetro
     *
     * @param tipoIntegracao o tipo de integração
     * @return true caso o gerador de número de lote reconheça o determinado o tipo de integração passado por parâmetro ou false caso contrário
     */
    @Override
    public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao) {
        return tipoIntegracao.equals(TIPO_INTEGRACAO.SOVOS_JSON);
    }

    /**
     * Regra para gerar um número de lote para o lote atual. Usa o campo "id" do JSON, trocando ":" por "-"; na falta
     * dele, gera um ID a partir de um UUID sem os "-"
     *
     * @param conteudo Json do lote
     * @return O número de lote (ID) para ser utilizado como identificador de arquivos, transações HTTPS, Agregação de transações, etc...
     */
    @Override
    public String gerar(String conteudo) {
        try {
            // Each step yields empty when a value is missing, such as a body with no "id" field,
            // and orElseGet then creates an ID. A body that is not a JSON object, or an "id" that
            // is not a primitive, throws and lands in the catch. Example: "lote:12" becomes
            // "lote-12".
            return Optional.ofNullable(conteudo)
                    .map(JsonParser::parseString)
                    .map(JsonElement::getAsJsonObject)
                    .map(obj -> obj.getAsJsonPrimitive(ID_FIELD))
                    .map(JsonPrimitive::getAsString)
                    .map(obj -> obj.replaceAll(":", "-"))
                    .orElseGet(this::generateValue);
        } catch (Exception e) {
            // The raw content is logged only at debug level. The error line carries just the
            // exception.
            LOG.debug(conteudo);
            LOG.error("Nao foi possivel converter JSON", e);
            return generateValue();
        }
    }

    private String generateValue() {
        // A UUID without dashes has 32 hex characters, and only the first 10 are kept.
        final String generated = UUID.randomUUID().toString().replaceAll("-", "").substring(0, ID_LENGTH);
        LOG.info(String.format(
                "Por alguma razao nao foi possivel extrair o ID do lote, foi gerado um novo ID randomico: %s",
                generated)
        );
        return generated;
    }
}
