/*
 * Holds a deprecated metric setting made of a type and a view, both starting as DEPRECATED, with
 * the view left out of JSON. clone copies both fields unconditionally, while override copies only
 * the non-null fields of another metric onto this one. Two metrics are equal when both fields
 * match.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.liquidwarelabs.objectbase.Overridable;

import java.io.Serializable;
import java.util.Objects;

@Deprecated
public class ViewMetric implements Overridable<ViewMetric>, Serializable, Cloneable {

    private ViewMetricType type = ViewMetricType.DEPRECATED;
    @JsonIgnore
    private ViewMetricView view = ViewMetricView.DEPRECATED;

    public ViewMetricType getType() {
        return type;
    }

    public void setType(ViewMetricType type) {
        this.type = type;
    }

    public ViewMetricView getView() {
        return view;
    }

    public void setView(ViewMetricView view) {
        this.view = view;
    }

    /**
     * With overwriteAll false a null field in the source is skipped, so overriding {CPU, SUMMARY}
     * with {null, DETAILS} gives {CPU, DETAILS}; with true even nulls are copied.
     */
    private void setValues(ViewMetric metric, boolean overwriteAll) {
        if (metric.getType() != null || overwriteAll) {
            setType(metric.getType());
        }
        if (metric.getView() != null || overwriteAll) {
            setView(metric.getView());
        }
    }

    @Override
    public ViewMetric clone() {
        ViewMetric viewMetric = new ViewMetric();
        viewMetric.setValues(this, true);
        return viewMetric;
    }

    @Override
    public void override(ViewMetric viewMetric) {
        setValues(viewMetric, false);
    }

    @Override
    public String toString() {
        return "ViewMetric{" +
                "type=" + type +
                ", view=" + view +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewMetric that = (ViewMetric) o;
        // Enum fields are compared by identity, which holds for enum constants.
        return type == that.type &&
                view == that.view;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, view);
    }
}
