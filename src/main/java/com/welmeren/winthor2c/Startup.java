/*
 * Starts the Spring Boot application with scheduled tasks enabled, loading application settings in
 * main before the Spring context starts.
 */
package com.welmeren.winthor2c;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class Startup implements CommandLineRunner {

	public static void main(String[] args) throws Exception {
		AppSettings.instance().initializeSettings();
		SpringApplication.run(Startup.class, args);
	}

	/**
	 * Left empty, so nothing extra runs once the context has started.
	 */
	@Override
	public void run(String... args) throws Exception {
	}

}
