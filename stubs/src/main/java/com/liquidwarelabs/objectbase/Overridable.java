/*
 * Stand-in for the com.liquidwarelabs object base: an object whose values can be overridden by
 * the values another instance sets.
 */
package com.liquidwarelabs.objectbase;

public interface Overridable<T> {

    void override(T source);
}
