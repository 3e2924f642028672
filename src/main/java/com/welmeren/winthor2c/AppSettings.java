package com.welmeren.winthor2c;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Classe responsável por fazer a leitura e escrita do arquivo de configurações externo
 * disponível na pasta de instalação da aplicação.
 */
public final class AppSettings extends ServiceCore {

	/**
	 * The settings path is read once, when the class loads. It can be overridden with the system
	 * property winthor2c.settings.
	 */
	private static final String SETTINGS_FILE = System.getProperty("winthor2c.settings", "C:\\pcsist\\produtos\\winthor2c\\target\\settings.json");
	private static AppSettings instance;

	private JsonNode settingsData;

	/**
	 * retorna uma instância única da classe (padrão singleton)
	 */
	public static AppSettings instance() {
		// The instance is created on the first call. initializeSettings must run before any
		// getter, because settingsData stays null until then.
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * retorna o valor da chave informada do arquivo de configuração. Se o valor não existir retorna null
	 * @param settingKey chave do valor de configuração a ser procurado
	 * @return String contendo o valor da chave ou null.
	 */
	public String getAppSetting(String settingKey) {
	  return getSetting(settingKey, null);
	}
  /**
   * retorna o valor da chave informada do arquivo de configuração. Se a chave não existir, o parâmetro 'defaultValue' será usado
   * @param settingKey chave do valor de configuração a ser procurado
   * @param defaultValue valor a ser retornado caso a chave não exista
   * @return String contendo o valor da chave ou o valor informado no parâmetro 'defaultValue'.
   */
  public String getAppSetting(String settingKey, String defaultValue) {
    // A key that is present always wins over defaultValue. asText converts non-text values, so a
    // numeric value comes back as its digits.
    return this.settingsData.has(settingKey) ? this.settingsData.path(settingKey).asText() : defaultValue;
  }

	/**
	 * Regrava os dados do arquivo de configuração do servico com o valor informado para a chave desejada.
	 * O sistema procura no arquivo de configurações a chave indicada pelo parâmetro 'settingKey' e atualiza seu valor com o indicado no parâmetro 'value'
	 * @param settingKey a chave do dado a ser atualizado
	 * @param value o novo valor desta chave
	 */
	public void setAppSetting(String settingKey, String value) {
		// The change is made on a copy, so settingsData stays as it was if the file is missing.
		// The file's root must be a JSON object for this assignment to hold.
		ObjectNode objectNode = this.settingsData.deepCopy();
		objectNode.put(settingKey, value);
		FileWriter fileWriter;
		try {
      log.info("atualizando as configurações do serviço");
			File file = new File(SETTINGS_FILE);
			// FileWriter truncates the file it opens. This method only rewrites an existing
			// settings file and never creates one.
			if (file.exists()) {
				fileWriter = new FileWriter(file);
			} else {
        log.error("o arquivo de configurações não foi encontrado no local esperado ou você não possui permissão de leitura do mesmo");
				throw new FileNotFoundException();
			}
			// The in-memory data is replaced only after the file check passes. From here on,
			// getAppSetting returns the new value.
			settingsData = new ObjectMapper().readTree(objectNode.toString());
			// The whole file is rewritten, pretty-printed, with every key and not just the changed
			// one.
			fileWriter.write(settingsData.toPrettyString());
			fileWriter.close();
		} catch (IOException e) {
			log.error("Erro ao realizar a leitura do arquivo de configurações do serviço");
		}
	}

	/**
	 * Carrega os dados contidos no arquivo de configurações do serviço e os adiciona em settingsData
	 * Esta inicialização é executada no início da aplicação
	 * @throws IOException
	 */
	public void initializeSettings() throws IOException {
		log.info("carregando as configurações do serviço");
		File file = new File(SETTINGS_FILE);
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(SETTINGS_FILE);
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			String content = new String(data);
			settingsData = new ObjectMapper().readTree(content);
		} else {
      log.error("o arquivo de configurações não foi encontrado no local esperado ou você não possui permissão de leitura do mesmo");
			throw new FileNotFoundException();
		}
	}

	/**
	 * Recarrega em settingsData os dados contidos no arquivo de configuração do servico
	 * @throws IOException
	 */
	public void reloadSettings() throws IOException {
		File file = new File(SETTINGS_FILE);
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(SETTINGS_FILE);
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			String content = new String(data);
			settingsData = new ObjectMapper().readTree(content);
		} else {
      log.error("o arquivo de configurações não foi encontrado no local esperado ou você não possui permissão de leitura do mesmo");
			throw new FileNotFoundException();
		}
	}

}
