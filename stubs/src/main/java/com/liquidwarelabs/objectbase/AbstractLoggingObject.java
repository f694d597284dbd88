/*
 * Stand-in for the com.liquidwarelabs object base: gives each object its slf4j logger. It holds no
 * instance field, so Gson and Jackson see nothing of it in the objects they read and write.
 */
package com.liquidwarelabs.objectbase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingObject {

    protected Logger getLog() {
        return LoggerFactory.getLogger(getClass());
    }
}
