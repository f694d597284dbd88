/*
 * Stand-in for the com.liquidwarelabs database support: JDBC templates on the configured
 * DataSource.
 */
package com.liquidwarelabs.common.db;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class TemplateFactory {
    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JdbcTemplate createJdbcTemplate(ConnectionType connectionType) {
        return new JdbcTemplate(dataSource);
    }
}
