/*
 * Stand-in for the com.liquidwarelabs database support: the kind of connection a template is made
 * for.
 */
package com.liquidwarelabs.common.db;

public enum ConnectionType {
    READONLY
}
