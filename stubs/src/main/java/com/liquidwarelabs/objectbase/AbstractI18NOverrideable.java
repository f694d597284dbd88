/*
 * Stand-in for the com.liquidwarelabs object base: the bundle key search shared by the localisable
 * objects.
 */
package com.liquidwarelabs.objectbase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractI18NOverrideable extends AbstractLoggingObject implements I18NOverrideable {

    @Override
    public void overrideI18NValues(ResourceBundle bundle) {
        overrideI18NValues(null, bundle);
    }

    /**
     * Every "prefix.suffix" key, prefixes outer and suffixes inner, so the keys come most specific
     * first; empty prefixes, null suffixes and repeated keys are dropped.
     */
    protected List<String> getUniqueKeys(List<String> prefixes, List<String> suffixes) {
        Set<String> keys = new LinkedHashSet<>();
        for (String prefix : prefixes) {
            if (StringUtils.isEmpty(prefix)) {
                continue;
            }
            for (String suffix : suffixes) {
                if (suffix != null) {
                    keys.add(prefix + "." + suffix);
                }
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * The value of the first key that the bundle holds, else the default.
     */
    protected String searchKeys(ResourceBundle bundle, List<String> keys, String defaultValue) {
        if (bundle != null) {
            for (String key : keys) {
                if (bundle.containsKey(key)) {
                    return bundle.getString(key);
                }
            }
        }
        return defaultValue;
    }
}
