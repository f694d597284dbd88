/*
 * Stand-in for the com.liquidwarelabs purge parameters: how many days the daily
 * rollup data is kept (0: no rollup).
 */
package com.liquidwarelabs.stratusphere.model.globalopts;

public class DatabasePurgeParameters {
    private int dailyRollupDataRetentionPeriodDays;

    public int getDailyRollupDataRetentionPeriodDays() {
        return dailyRollupDataRetentionPeriodDays;
    }

    public void setDailyRollupDataRetentionPeriodDays(int dailyRollupDataRetentionPeriodDays) {
        this.dailyRollupDataRetentionPeriodDays = dailyRollupDataRetentionPeriodDays;
    }
}
