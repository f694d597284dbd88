/*
 * Models one titled group of values, holding a title, a divider, a unit and a list of ValueUnit
 * entries, and copies, merges and localizes itself. The copy constructor and clone copy every
 * field, nulls included. override copies only the fields the other instance has set, so a sparse
 * instance can be layered onto a full one. overrideI18NValues localizes title, unit and divider
 * from a resource bundle, then gives each value a key prefix built from this entry's id.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;
import com.liquidwarelabs.objectbase.Overridable;

import java.io.Serializable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TitleValues<V extends Serializable> extends AbstractI18NOverrideable implements Overridable<TitleValues<V>>, Cloneable {

    /**
     * Not written to JSON, but it forms part of every resource key built in overrideI18NValues,
     * both for this entry and for its values.
     */
    @JsonIgnore
    private String id;

    private String title;

    private String divider;

    private String unit;

    private List<ValueUnit<V>> values;

    public TitleValues() {
        // empty on purpose
    }

    public TitleValues(TitleValues<V> kv) {
        setObjectValues(kv, true);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDivider() {
        return divider;
    }

    public void setDivider(String divider) {
        this.divider = divider;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<ValueUnit<V>> getValues() {
        return values;
    }

    public void setValues(List<ValueUnit<V>> values) {
        this.values = values;
    }

    /**
     * With overrideAll true, nulls in kv clear fields here. With false, a null in kv keeps the
     * current value, so an override with only a title set changes the title alone.
     */
    private void setObjectValues(TitleValues<V> kv, boolean overrideAll) {
        if (kv.getId() != null || overrideAll) {
            setId(kv.getId());
        }
        if (kv.getTitle() != null || overrideAll) {
            setTitle(kv.getTitle());
        }
        if (kv.getUnit() != null || overrideAll) {
            setUnit(kv.getUnit());
        }
        if (kv.getDivider() != null || overrideAll) {
            setDivider(kv.getDivider());
        }
        if (kv.getValues() != null || overrideAll) {
            // The list and its ValueUnit objects are new, so edits to one instance's list do not
            // reach the other. The value objects inside stay shared, because ValueUnit.cloneValue
            // returns the same reference.
            setValues(kv.getValues() != null ? kv.getValues().stream().map(ValueUnit::new).collect(Collectors.toList()) : null);
        }
    }

    public TitleValues<V> clone() {
        TitleValues<V> kv = new TitleValues<>();
        kv.setObjectValues(this, true);
        return kv;
    }

    @Override
    public void override(TitleValues<V> keyValue) {
        setObjectValues(keyValue, false);
    }

    @Override
    public String toString() {
        return "TitleValues{" +
                "id='" + id + '\'' +
                "title='" + title + '\'' +
                "unit='" + unit + '\'' +
                "divider='" + divider + '\'' +
                ", values=" + values +
                '}';
    }

    @Override
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
        // For keyPrefix "ViewCard.cpu.header" and id "load" this gives "ViewCard.cpu.header.load".
        // With a null keyPrefix it is the id alone.
        final String tvKeyPrefix = keyPrefix != null ? keyPrefix + "." + getId() : getId();

        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing i18n values, tvKeyPrefix {}", tvKeyPrefix);
        }

        List<String> prefixes = Lists.newArrayList(tvKeyPrefix,
                "TitleValue." + getId(),
                "TitleValue",
                "common." + getId(),
                "common").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());

        setTitle(StringUtils.trimToNull(searchKeys(bundle,
                super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getTitle()) ? "title." + getTitle() : null, "title")),
                getTitle())));
        setUnit(StringUtils.trimToNull(searchKeys(bundle,
                getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getUnit()) ? "unit." + getUnit() : null, "unit")),
                getUnit())));
        // Unlike title and unit, the divider skips trimToNull, so a divider made only of spaces is
        // kept rather than turned into null.
        setDivider(searchKeys(bundle,
                getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getDivider()) ? "divider." + getDivider() : null, "divider")),
                getDivider()));

        if (values != null) {
            // Each value is cloned before localizing, so the ValueUnit objects in the old list
            // stay unchanged. With the prefix above and a value id "max", the value receives
            // "ViewCard.cpu.header.load.TitleValue.value.max".
            setValues(getValues().stream().map(ValueUnit::clone).map(tv -> {
                tv.overrideI18NValues(tvKeyPrefix + ".TitleValue.value" + ((tv.getId()  != null ? "." + tv.getId()  : "")), bundle);
                return tv;
            }).collect(Collectors.toList()));
        }
    }
}
