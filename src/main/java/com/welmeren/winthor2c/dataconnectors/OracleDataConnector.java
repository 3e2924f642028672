/*
 * Runs SQL through a Spring JdbcTemplate backed by a Hikari pool of at most 20 connections, with
 * URL, user and password read through the inherited getSetting. The query-text variants first pass
 * their text through the inherited resolveQuery; executeQuery sends its text unchanged. Failures
 * are logged and swallowed, so findAll then returns an empty list and the other methods simply
 * return.
 */
package com.welmeren.winthor2c.dataconnectors;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class OracleDataConnector extends DataConnector implements OperatorOracleData {

    private JdbcTemplate jdbcTemplate;

    private static HikariConfig config = new HikariConfig();
    private static HikariDataSource dataSource;

    private final String QUERY_FILE_NOT_FOUND_ERROR_MSG = "não foi possível executar esta consulta pois o arquivo especificado não foi encontrado no local esperado";

    public OracleDataConnector() {
        carregarDataSource();
    }

    /**
     * Called only from the constructor, where jdbcTemplate is still null, so every new instance
     * builds its own pool; the static config and dataSource are shared and reassigned by each
     * instance.
     */
    private void carregarDataSource() {
        if (jdbcTemplate == null) {
            config.setJdbcUrl(getSetting("application.dbconnectors.winthor.params.url"));
            config.setUsername(getSetting("application.dbconnectors.winthor.params.user.name"));
            config.setPassword(getSetting("application.dbconnectors.winthor.params.user.password"));
            config.setMaximumPoolSize(20);
            dataSource = new HikariDataSource(config);
            jdbcTemplate = new JdbcTemplate(dataSource);
        }
    }


    @Override
    public void executeNonQuery(final String query) {
        try {
            jdbcTemplate.execute(resolveQuery(query));
        }catch (FileNotFoundException e){
            log.error("Erro ao executar o executeNonQuery", e);
        }
        catch (DataAccessException | IOException e) {
            writeInternalLog(e.getMessage() != null ? e.getMessage() : e.getLocalizedMessage());
            log.error("Erro ao executar o executeNonQuery", e);
        }
    }


    @Override
    public void executeNonQuery(String query, String path) {
        try {
            jdbcTemplate.execute(resolveQuery(query, path));
        }catch (FileNotFoundException e){
            log.error("Erro ao executar o executeNonQuery", e);
        }
        catch (DataAccessException | IOException e) {
            writeInternalLog(e.getMessage() != null ? e.getMessage() : e.getLocalizedMessage());
            log.error("Erro ao executar o executeNonQuery", e);
        }
    }

    @Override
    public List<Map<String, Object>> findAll(String query, String path) {
        try {
            return jdbcTemplate.queryForList(resolveQuery(query, path));
        } catch (DataAccessException | FileNotFoundException e) {
            log.error("Erro ao executar o findAll", e);
        }catch(IOException e){
            log.error("Erro ao executar o findAll", e);
        }
        // Reached on any failure, so callers cannot tell an error from a query that matched no
        // rows.
        return Collections.emptyList();
    }

    @Override
    public void executeQuery(String query) {
        try {
            // The text goes straight to the database without resolveQuery, and any exception,
            // runtime ones included, is only logged.
            jdbcTemplate.execute(query);

        } catch (Exception e) {
            log.error("Erro ao executar o executeQuery", e);
        }
    }
}
