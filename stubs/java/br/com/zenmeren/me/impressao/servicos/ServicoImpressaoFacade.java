package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.util.MTPConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's printing library; printers are devices, so printing here appends the
 * text to &lt;pasta raiz&gt;/impressoras/&lt;printer name&gt;.txt.
 */
public class ServicoImpressaoFacade {

    private static final String PASTA_IMPRESSORAS = "impressoras";

    private final PerifericoConfigImpressao config;

    /**
     * The two flags are the device options of the real service; this stand-in ignores them.
     */
    public ServicoImpressaoFacade(PerifericoConfigImpressao config, boolean opcao1, boolean opcao2) {
        this.config = config;
    }

    public void imprimir(String texto) throws ImpressaoException {
        String nomeImpressora = config.getImpressoraNormal().getNomeImpressora();
        if (StringUtils.isBlank(nomeImpressora)) {
            throw new ImpressaoException("Nenhuma impressora configurada");
        }
        if (MTPConfig.getPastaRaiz() == null) {
            throw new ImpressaoException("Pasta raiz nao definida");
        }
        File pasta = new File(MTPConfig.getPastaRaiz(), PASTA_IMPRESSORAS);
        try {
            Files.createDirectories(pasta.toPath());
            Files.write(new File(pasta, nomeImpressora + ".txt").toPath(), texto.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new ImpressaoException("Falha ao imprimir em " + nomeImpressora, e);
        }
    }
}
