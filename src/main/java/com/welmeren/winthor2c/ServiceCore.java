package com.welmeren.winthor2c;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCore {

  /**
   * Uses the runtime class, so subclasses log under their own names.
   */
  protected final Logger log = LoggerFactory.getLogger(this.getClass());
  
  /**
   * Obtem o valor indicado pela chave na forma de string
   * 
   * @param settingKey a chave a ser procurada
   * @return A String com o valor da informação na chave ou null caso
   *         a chave não seja encontrada.
   */
  protected final String getSetting(String settingKey) {
    // Reads from the shared singleton, so initializeSettings must already have run.
    return AppSettings.instance().getAppSetting(settingKey);
  }

  /**
   * Obtem o valor indicado pela chave na forma de string
   * 
   * @param settingKey   a chave a ser procurada
   * @param defaultValue valor a ser retornado caso a chave não seja encontrada
   * @return A String com o valor da informação na chave ou o valor em
   *         defaultValue caso a chave não seja encontrada.
   */
  protected final String getSetting(String settingKey, String defaultValue) {
    return AppSettings.instance().getAppSetting(settingKey, defaultValue);
  }

  /**
   * Configura o valor do parametro application.execute.database.creationobjects.
   * Esta ação reescreve o arquivo de configuração associado ao
   * serviço
   * 
   * @param value O valor a ser ajustado no
   *                     arquivo de configuração
   */
  protected final void setCreationObjectsSetting(String value) {
    // This rewrites the settings file immediately. The value is stored as a JSON string.
    AppSettings.instance().setAppSetting("application.execute.database.creationobjects", value);
  }

  /**
   * Registra no log de texto do aplicativo a string informada no parâmetro
   * message de acordo o nível INFO
   */
  protected final void writeInternalLog(String message) {
    // Only the exact, case-sensitive text "yes" enables internal logging. A missing key disables
    // it.
    if ("yes".equals(getSetting("application.log.internals.enabled"))) {
      log.info(String.format("[INTERNAL] %1$s", message));
    }
  }

}
