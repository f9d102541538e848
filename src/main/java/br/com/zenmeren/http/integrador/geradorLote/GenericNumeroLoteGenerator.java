/*
 * Issues sequential lot numbers from an atomic counter. The counter is seeded per instance from a
 * properties file and written back after each increment. The file sits under MTPConfig's root
 * folder when one is set, and is otherwise resolved from the classpath. reconhece accepts every
 * type, which is why the provider uses this class as its fallback.
 */
package br.com.zenmeren.http.integrador.geradorLote;

import br.com.zenmeren.http.integrador.dto.TIPO_INTEGRACAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GenericNumeroLoteGenerator implements NumeroLoteGenerator
{
	/**
	 * Runs while the instance is built, so each new instance reseeds from the file; a stored 41
	 * makes the first gerar return "42".
	 */
	private final AtomicInteger contador = new AtomicInteger(getNumeroLote());

	private static final String BARRA = "/";
	protected static final String IGUAL = "=";
	protected static final String PROP_ULTIMO_LOTE = "ultimo-numero-lote";
	protected static final String NUMERO_ULTIMO_LOTE_PROPERTIES = PROP_ULTIMO_LOTE + ".properties";

	private static final Logger LOG = Logger.getLogger(GenericNumeroLoteGenerator.class);
	
	@Override
	public boolean reconhece(TIPO_INTEGRACAO tipoIntegracao)
	{
		// Fallback
		return true;
	}

	@Override
	public String gerar(String conteudo)
	{
		return obterProximoValor().toString();
	}

	private Integer obterProximoValor()
	{
		Integer proximoValor = this.contador.incrementAndGet();

		// A counter at 999999999 increments to 1000000000, is reset to 1, and 1 is returned and
		// saved.
		if (proximoValor > 999999999)
		{
			this.contador.set(1);
			proximoValor = this.contador.get();
		}
		
		// Every call rewrites the file, and a write failure is only logged. Writes run one at a
		// time and each takes the counter's current value, so the file never goes back.
		salvarArquivo();

		return proximoValor;
	}

	/**
	 * On the root-folder path, a missing file is first written with default content.
	 */
	private File getArquivoConfig() throws FileNotFoundException
	{
		if (MTPConfig.getPastaRaiz() == null)
		{
			return Arquivo.getArquivoRelativoClasspath(NUMERO_ULTIMO_LOTE_PROPERTIES);
		}
		else
		{
			File arquivoConfig = getArquivoConfigAbsoluto();
			
			if (!arquivoConfig.exists())
				salvarArquivoConfigPadrao(arquivoConfig);
			
			return arquivoConfig;
		}
	}

	protected File getArquivoConfigAbsoluto()
	{
		return new File(MTPConfig.getPastaRaiz().getAbsolutePath() + BARRA + NUMERO_ULTIMO_LOTE_PROPERTIES);
	}

	/**
	 * The default line ultimo-numero-lote= has an empty value, which getNumeroLote treats as
	 * absent.
	 */
	protected void salvarArquivoConfigPadrao(File arquivoConfig)
	{
		try {
			Arquivo.salvarArquivo(arquivoConfig, PROP_ULTIMO_LOTE + IGUAL);
		} catch (IOException e) {
			LOG.error("Nao foi possivel carregar o arquivo ultimo-numero-lote.properties", e);
		}
	}

	private synchronized void salvarArquivo()
	{
		 try (OutputStream output = new FileOutputStream(getArquivoConfig())) {
	            Properties prop = new Properties();
	            prop.setProperty(PROP_ULTIMO_LOTE, Integer.toString(this.contador.get()));
	            prop.store(output, null);
	        } catch (IOException io) {
	            LOG.error("Erro ao gravar ultimo numero de lote no arquivo.", io);
	        }
	}

	/**
	 * Starts from a random value in 0 to 29999 and keeps it unless the file holds a non-blank,
	 * all-digit value. A missing file, a read error or a value like "-5" all leave the random
	 * seed.
	 */
	private int getNumeroLote()
	{
		int ultimoLote = new Random().nextInt(30000);

		try (InputStream input = new FileInputStream(getArquivoConfig()))
		{
			Properties prop = new Properties();
			prop.load(input);
			String value = prop.getProperty(PROP_ULTIMO_LOTE);
			
			if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value))
				ultimoLote = Integer.parseInt(value);
		} catch (IOException ex){
			LOG.error("Erro ao ler arquivo para buscar ultimo lote.", ex);
		}
		
		return ultimoLote;
	}
	
}
