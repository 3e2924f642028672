/*
 * Turns a query string into SQL text. A string that starts with the configured storage prefix is
 * treated as a file name, resolved under the folder from a settings key and read in full; any
 * other string is returned as given. The two-argument form first repoints the static prefix and
 * key, and that change holds for all later calls.
 */
package com.welmeren.winthor2c.dataconnectors;

import com.welmeren.winthor2c.AppSettings;
import com.welmeren.winthor2c.ServiceCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;

public abstract class DataConnector extends ServiceCore {

    private static final String SETTINGS_KEY_TEMPLATE = "application.dbconnectors.%1$s.%2$s";

    /**
     * Read once at class load from the storage setting, and shared by every connector instance.
     */
    public static String QUERY_FILE_PREFIX = AppSettings.instance().getAppSetting("application.fs.queries.storage");

    private static String KEY_DEFAULT_QUERY = "application.fs.queries.storage";

    public String resolveQuery(final String query, String path) throws IOException {
        // These are static assignments, so the new key and prefix outlive this call and affect
        // every other caller too.
        KEY_DEFAULT_QUERY = path;
        QUERY_FILE_PREFIX = AppSettings.instance().getAppSetting(path);
        return resolveQuery(query);

    }

    // Consultas que começam com o prefixo de armazenamento são lidas do arquivo correspondente
    public String resolveQuery(final String query) throws IOException {

        String queryFile = "";
        if (query.startsWith(QUERY_FILE_PREFIX)) {
            try {
                // With prefix "/q/" and query "/q/items.sql", this leaves "items.sql", which is
                // then joined to the folder setting.
                queryFile = query.substring(QUERY_FILE_PREFIX.length());

                String fullPath = Path.of(getSetting(KEY_DEFAULT_QUERY), queryFile).toAbsolutePath().toString();

                File file = new File(fullPath);
                StringBuilder fileContents = new StringBuilder();

                if (!file.exists() || !file.canRead()) {
                    log.error(String.format("o arquivo %1$s não foi encontrado no local especificado ou está em um estado que não permite a sua leitura", fullPath));
                    throw new FileNotFoundException();
                }

                String line;
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    while ((line = reader.readLine()) != null) {
                        // Every line, including the last, gets a trailing newline: lines "a" and
                        // "b" yield "a\nb\n", and an empty file yields "".
                        fileContents.append(line);
                        fileContents.append("\n");
                    }
                    return fileContents.toString();
                } catch (IOException e) {
                    log.error(String.format("falha na leitura do arquivo %1$s.", fullPath));
                    throw e;
                } catch (Exception e1) {
                    log.error(String.format("falha na leitura do arquivo %1$s.", e1.getMessage()));
                    throw e1;
                }

            } catch (Exception e) {
                // Any failure here, including the missing-file case, is logged and swallowed, so
                // the caller gets back the original prefixed string rather than an exception.
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
        return query;
    }
}
