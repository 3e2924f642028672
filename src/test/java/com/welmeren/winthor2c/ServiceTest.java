/*
 * Base class that starts the whole Spring Boot service with MockMvc for the API and sync tests.
 * Its static block runs once, when the class is loaded, and that is before any Spring context
 * starts. The block rebuilds the run folder and loads the settings into AppSettings, so beans read
 * finished settings at startup.
 */
package com.welmeren.winthor2c;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * Sobe o serviço como o Startup.main: antes do contexto, uma pasta de execução limpa (target/test-run)
 * com a cópia de stubs/settings.json, lida pelo AppSettings.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ServiceTest {

	/**
	 * The run folder is the parent of the path in the winthor2c.settings system property. Path.of
	 * throws if that property is not set.
	 */
	static final Path RUN = Path.of(System.getProperty("winthor2c.settings")).getParent();

	static {
		// Every entry left in the run folder by an earlier run is removed. Files.list throws if
		// the folder does not exist.
		try (Stream<Path> old = Files.list(RUN)) {
			for (Path path : (Iterable<Path>) old::iterator) {
				FileSystemUtils.deleteRecursively(path);
			}
			// These are the queue folders and the queries folder the jobs read and write,
			// recreated empty.
			for (String folder : new String[] { "queue/inbox", "queue/relay", "queue/sent", "queries" }) {
				Files.createDirectories(RUN.resolve(folder));
			}
			String settings = Files.readString(Path.of(System.getProperty("basedir"), "stubs", "settings.json"));
			// The PROJECT_DIR and RUN_DIR placeholders become the basedir property and the run
			// folder.
			Files.writeString(RUN.resolve("settings.json"), settings.replace("PROJECT_DIR", System.getProperty("basedir")).replace("RUN_DIR", RUN.toString()));
			// Loads the settings before the Spring context starts.
			AppSettings.instance().initializeSettings();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Autowired
	MockMvc mvc;
}
