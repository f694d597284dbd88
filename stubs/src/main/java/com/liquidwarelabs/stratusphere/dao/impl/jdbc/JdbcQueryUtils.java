/*
 * Stand-in for the com.liquidwarelabs query helpers: points a query at the rollup
 * copies of the audit tables.
 */
package com.liquidwarelabs.stratusphere.dao.impl.jdbc;

import java.util.regex.Pattern;

public final class JdbcQueryUtils {
    private static final Pattern AUDIT_TABLE = Pattern.compile("\\btnt_audit\\.(\\w+)");

    private JdbcQueryUtils() {
    }

    /**
     * The same query with each tnt_audit.&lt;table&gt; read from tnt_audit.&lt;table&gt;_&lt;suffix&gt;.
     */
    public static String adjustQueryForRollup(String sql, String suffix) {
        return AUDIT_TABLE.matcher(sql).replaceAll("tnt_audit.$1_" + suffix);
    }
}
