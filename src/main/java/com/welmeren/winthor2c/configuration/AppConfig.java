/*
 * Sets the embedded servlet server's port from api.port, read from a properties file whose path
 * comes from winthor2c.port, and enables Spring async execution.
 */
package com.welmeren.winthor2c.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
@PropertySource("file:${winthor2c.port:C:\\pcsist\\produtos\\winthor2c\\target\\port.properties}")
public class AppConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

	protected final Logger	log = LoggerFactory.getLogger(getClass());
	
	@Value( "${api.port:8080}" )
	private	int	apiPort;

	@Override
	public void customize(ConfigurableServletWebServerFactory factory) {
		log.info("Serviço executando na porta: " + apiPort);
		// A port of 0 resets the field to 8080 without calling setPort, so the factory keeps its
		// existing port, and the log above shows 0.
		if (apiPort == 0)
			apiPort = 8080;
		else
			factory.setPort(apiPort);
		
	}

}
