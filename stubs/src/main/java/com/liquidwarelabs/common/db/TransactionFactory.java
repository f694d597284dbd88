/*
 * Stand-in for the com.liquidwarelabs database support: transaction templates over the configured
 * DataSource, the same one that TemplateFactory hands out.
 */
package com.liquidwarelabs.common.db;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionFactory {
    private DataSourceTransactionManager transactionManager;

    public void setDataSource(DataSource dataSource) {
        this.transactionManager = new DataSourceTransactionManager(dataSource);
    }

    public TransactionTemplate getTransaction(boolean readOnly) {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setReadOnly(readOnly);
        return template;
    }
}
