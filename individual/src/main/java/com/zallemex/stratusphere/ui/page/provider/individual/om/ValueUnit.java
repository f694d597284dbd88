/*
 * Holds one displayed value with its unit, colour and id, and follows the same copy and merge rule
 * as TitleValues: clone and the copy constructor copy every field, while override copies only
 * non-null ones. overrideI18NValues localizes the unit, then rewrites the value itself. If the
 * bundle yields a format, the value is formatted and becomes a Double when the text parses as one.
 * Otherwise a value whose text is a bundle key is replaced by that entry. After localization the
 * value may therefore be a String or Double whatever V is.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;
import com.liquidwarelabs.objectbase.Overridable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ValueUnit<V extends Serializable> extends AbstractI18NOverrideable implements Overridable<ValueUnit<V>>, Cloneable {

    private V value;
    private String unit;
    private String color;

    @JsonIgnore
    private String id;

    public ValueUnit() {
        // empty on purpose
    }

    public ValueUnit(ValueUnit<V> vu) {
        setValues(vu, true);
    }

    public ValueUnit(V value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public ValueUnit<V> clone() {
        ValueUnit<V> newVu = new ValueUnit<>();
        newVu.setValues(this, true);
        return newVu;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the same reference, so copies share the value object; a subclass can override this
     * hook to give copies their own value.
     */
    protected V cloneValue(V value) {
        return value;
    }

    /**
     * overrideAll true copies nulls too and clears fields here; false keeps current fields
     * wherever vu has null.
     */
    private void setValues(ValueUnit<V> vu, boolean overrideAll) {
        if (vu.getId() != null || overrideAll) {
            setId(vu.getId());
        }
        if (vu.getUnit() != null || overrideAll) {
            setUnit(vu.getUnit());
        }
        if (vu.getColor() != null || overrideAll) {
            setColor(vu.getColor());
        }
        if (vu.getValue() != null || overrideAll) {
            setValue(cloneValue(vu.getValue()));
        }
    }

    @Override
    public void override(ValueUnit<V> src) {
        setValues(src, false);
    }

    @Override
    public String toString() {
        return "ValueUnit{" +
                "value=" + value +
                ", unit='" + unit + '\'' +
                '}';
    }

    @Override
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
        final String valueKeyPrefix = keyPrefix != null ? keyPrefix : "";
        // Drops the last segment: for "a.TitleValue.value.max" the prefixes become
        // "a.TitleValue.value.max.Value", the prefix itself, "a.TitleValue.value", "Value" and
        // "common". A non-empty keyPrefix must contain a dot, since lastIndexOf would return -1
        // and substring would throw.
        String baseValuePrefix = StringUtils.isNotEmpty(keyPrefix) ? keyPrefix.substring(0, keyPrefix.lastIndexOf(".")) : null;

        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing i18n values, tvKeyPrefix {}", valueKeyPrefix);
        }

        List<String> prefixes = Lists.newArrayList(valueKeyPrefix + ".Value",
                valueKeyPrefix,
                baseValuePrefix,
                "Value",
                "common").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());

        // override unit
        setUnit(StringUtils.trimToNull(searchKeys(
                bundle,
                getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getUnit()) ? "unit." + getUnit() : null, "unit")),
                getUnit()
        )));

        // override value
        String valueFormat = searchKeys(
                bundle,
                getUniqueKeys(prefixes, Lists.newArrayList(getValue() != null && StringUtils.isNotEmpty(getValue().toString()) ? "format." + getValue() : null, "format")),
                null
        );

        if (StringUtils.isNotEmpty(valueFormat)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Value is {}, Format is: {}", getValue(), valueFormat);
            }

            // One argument per % sign, each the same value: "%.1f %%" counts three, and Formatter
            // ignores the arguments no conversion uses.
            int parameterCount = StringUtils.countMatches(valueFormat, "%");
            boolean isDateConversion = valueFormat.indexOf("%t") >= 0;

            // A date format needs the value as milliseconds since the epoch, so a non-null value
            // that is not a Number is rejected with IllegalArgumentException.
            if (isDateConversion && getValue() != null && !(getValue() instanceof Number)) {
                throw new IllegalArgumentException("Format is date-related, value " + getValue() + " is invalid");
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Parameter count is {}, is-date {}", parameterCount, isDateConversion);
            }

            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb, bundle.getLocale());
            Object[] formatterValues = new Object[parameterCount];
            if (isDateConversion && getValue() != null) {
                // Widened to long because %t conversions accept Long but not Integer or Double.
                Arrays.fill(formatterValues, ((Number)getValue()).longValue());
            } else {
                Arrays.fill(formatterValues, getValue());
            }
            formatter.format(valueFormat, formatterValues);

            Serializable formattedValue = sb.toString();
            // use a number when the formatted text parses as one
            try {
                // "12.3" becomes the Double 12.3, while "12 GB" throws NumberFormatException, a
                // subclass of IllegalArgumentException, and stays a String.
                formattedValue = Double.parseDouble(formattedValue.toString());
            } catch (IllegalArgumentException ex) {
                // ignore
            }
            setValue((V) formattedValue);
        } else if (getValue() != null && bundle.containsKey(getValue().toString())) {
            // Without a format, a value such as "OK" is replaced by the bundle text for key "OK"
            // when that key exists; otherwise it is left alone.
            setValue((V) bundle.getString(getValue().toString()));
        }
    }
}
