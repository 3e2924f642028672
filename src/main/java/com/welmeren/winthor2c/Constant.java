/*
 * Holds shared strings: the queue id column name, two UPDATE templates for PCW2C_QUEUE whose %1$s
 * placeholder fills the IN list, and connector names.
 */
package com.welmeren.winthor2c;

public class Constant {
    public static String QUEUEIDCOLUMNNAME = "W2C_QUEUEID";
    public static String QUEUEUPDATEQUERY_DATE =
    	"UPDATE PCW2C_QUEUE SET DATASINCRONIZADO = SYSDATE where W2C_QUEUEID IN (%1$s)";
    public static String QUEUEUPDATEQUERY_SYNCHRONIZED =
        "UPDATE PCW2C_QUEUE SET SINCRONIZADO = 'S' where W2C_QUEUEID IN (%1$s)";
    public static String CONECTOR_TYPE_CONECT = "com.welmeren.winthor2c.dataconnectors.OracleDataConnector";

    public static String CONECTOR_WINTHOR = "winthor";
}
