/*
 * Stand-in for the com.liquidwarelabs global options: only the purge parameters.
 */
package com.liquidwarelabs.stratusphere.model.globalopts;

public class GlobalOpts {
    private DatabasePurgeParameters databasePurgeParameters = new DatabasePurgeParameters();

    public DatabasePurgeParameters getDatabasePurgeParameters() {
        return databasePurgeParameters;
    }

    public void setDatabasePurgeParameters(DatabasePurgeParameters databasePurgeParameters) {
        this.databasePurgeParameters = databasePurgeParameters;
    }
}
