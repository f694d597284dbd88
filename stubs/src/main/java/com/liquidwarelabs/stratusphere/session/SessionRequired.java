/*
 * Stand-in for the com.liquidwarelabs session support: marks services and methods
 * that need a signed-in session.
 */
package com.liquidwarelabs.stratusphere.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SessionRequired {
}
