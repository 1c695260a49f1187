package com.tordenix.commons.rds;

/**
 * Database engines of an RDS instance, each with its name in a JDBC URL.
 */
public enum EngineType {
    MySQL("mysql"),
    SQLServer("sqlserver"),
    PostgreSQL("postgresql"),
    MariaDB("mariadb");

    /**
     * Used after "jdbc:", so PostgreSQL gives jdbc:postgresql:.
     */
    public final String urlName;

    EngineType(String urlName) {
        this.urlName = urlName;
    }
}
