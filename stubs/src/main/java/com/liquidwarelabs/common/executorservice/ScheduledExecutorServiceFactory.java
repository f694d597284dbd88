/*
 * Stand-in for the com.liquidwarelabs executor support: one shared scheduled thread pool, created
 * on first use and shut down on destroy().
 */
package com.liquidwarelabs.common.executorservice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduledExecutorServiceFactory {
    private int poolSize = Runtime.getRuntime().availableProcessors();
    private ScheduledExecutorService executorService;

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public synchronized ScheduledExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newScheduledThreadPool(poolSize);
        }
        return executorService;
    }

    public synchronized void destroy() {
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }
}
