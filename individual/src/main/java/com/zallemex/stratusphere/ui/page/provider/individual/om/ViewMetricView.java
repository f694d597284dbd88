/*
 * View modes for a ViewMetric; DEPRECATED is the starting value.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

@Deprecated
public enum ViewMetricView {
    SUMMARY,
    DETAILS,
    DEPRECATED
}
