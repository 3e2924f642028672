/*
 * Contract for running SQL against the Oracle connection, either without results or as a list of
 * rows in which each row is a map keyed by column name.
 */
package com.welmeren.winthor2c.dataconnectors;

import java.util.List;
import java.util.Map;

public interface OperatorOracleData {

    public void executeNonQuery(final String query);
    public void executeNonQuery(final String query, String path);
    public List<Map<String, Object>> findAll(final String query, String path);
    public void executeQuery(final String query);

}
