package com.zallemex.stratusphere.ui.page.provider.individual;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Test helper: the PostgreSQL database of the settings db.url, db.user and db.password, with the
 * same defaults as the application context.
 */
public final class Database {

    private Database() {
    }

    public static PGSimpleDataSource dataSource() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // Each setting falls back to its default only when the system property is unset.
        dataSource.setUrl(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"));
        dataSource.setUser(System.getProperty("db.user", "postgres"));
        dataSource.setPassword(System.getProperty("db.password", ""));
        return dataSource;
    }

    /**
     * Creates the tables anew from the shipped schema, then runs the statements.
     */
    public static void load(String... statements) throws Exception {
        try (Connection connection = dataSource().getConnection(); Statement statement = connection.createStatement()) {
            // Both schemas are dropped first, so the schema file creates into empty space and no
            // rows survive from an earlier load.
            statement.execute("drop schema if exists tnt_audit cascade; drop schema if exists tnt_config cascade");
            // The path is relative to the working directory, so the file is only found when run
            // from the module root.
            statement.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql"))));
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
