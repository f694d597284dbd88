/*
 * Stand-in for the com.liquidwarelabs overview metric: an id and a name that the
 * bundle localises.
 */
package com.liquidwarelabs.stratusphere.api.overview.om;

import com.google.common.collect.Lists;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;

import java.io.Serializable;
import java.util.ResourceBundle;

public class Metric extends AbstractI18NOverrideable implements Serializable, Cloneable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Metric clone() {
        Metric metric = new Metric();
        metric.setId(getId());
        metric.setName(getName());
        return metric;
    }

    @Override
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) {
        setName(searchKeys(bundle, getUniqueKeys(
                Lists.newArrayList(keyPrefix, "Metric." + getId(), "Metric"),
                Lists.newArrayList(getName() != null ? "name." + getName() : null, "name")), getName()));
    }

    @Override
    public String toString() {
        return "Metric{id='" + id + "', name='" + name + "'}";
    }
}
