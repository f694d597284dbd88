/*
 * Stand-in for the com.liquidwarelabs global options store: answers with the global
 * options it is configured with.
 */
package com.liquidwarelabs.stratusphere.dao.globalopts;

import com.liquidwarelabs.stratusphere.model.globalopts.GlobalOpts;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class GlobalOptsDao {
    private GlobalOpts globalOpts;

    public void setGlobalOpts(GlobalOpts globalOpts) {
        this.globalOpts = globalOpts;
    }

    public Future<GlobalOpts> get() {
        return CompletableFuture.completedFuture(globalOpts);
    }
}
