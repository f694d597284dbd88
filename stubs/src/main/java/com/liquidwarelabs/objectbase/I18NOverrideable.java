/*
 * Stand-in for the com.liquidwarelabs object base: an object that replaces its texts with those of
 * a resource bundle.
 */
package com.liquidwarelabs.objectbase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public interface I18NOverrideable {

    void overrideI18NValues(ResourceBundle bundle) throws MissingResourceException;

    void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException;
}
