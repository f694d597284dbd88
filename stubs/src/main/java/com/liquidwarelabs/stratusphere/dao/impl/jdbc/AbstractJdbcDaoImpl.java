/*
 * Stand-in for the com.liquidwarelabs DAO base: a JDBC DAO with its template factory.
 */
package com.liquidwarelabs.stratusphere.dao.impl.jdbc;

import com.liquidwarelabs.common.db.TemplateFactory;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;

import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractJdbcDaoImpl<T> extends AbstractLoggingObject {
    private TemplateFactory templateFactory;

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    protected abstract RowMapper<T> getRowMapper();
}
