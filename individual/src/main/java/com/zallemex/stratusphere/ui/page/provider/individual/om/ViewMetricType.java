/*
 * Lists the metric card kinds a ViewMetric type can take; DEPRECATED is the value a new ViewMetric
 * starts with.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

/**
 * List of available Metric Card components.
 */
@Deprecated
public enum ViewMetricType {
    OS,
    GPU,
    LOCATION,
    USER,
    MACHINE,
    CPU,
    MEMORY,
    DISK,
    NETWORK,
    TRENDING_RESOURCES,
    TOP_CONSUMES,
    PROCESS_SUMMARY,
    USER_EXPERIENCE,
    PROCESS_CPU,
    PROCESS_GDI,
    PROCESS_ANR,
    CPU_QUEUE,
    CPU_IO_WAIT,
    CPU_USER,
    CPU_SYSTEM,
    CPU_CONTEXT_SWITCH,
    CPU_TEMP,
    CPU_TOTAL,
    DEPRECATED


}
