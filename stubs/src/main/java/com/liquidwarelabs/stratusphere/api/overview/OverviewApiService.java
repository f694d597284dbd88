/*
 * Stand-in for the com.liquidwarelabs overview API: answers with the overview metrics
 * it is configured with, by id.
 */
package com.liquidwarelabs.stratusphere.api.overview;

import com.liquidwarelabs.stratusphere.api.overview.om.Metric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverviewApiService {
    private final Map<String, Metric> metrics = new HashMap<>();

    public void setMetrics(List<Metric> metrics) {
        this.metrics.clear();
        metrics.forEach(metric -> this.metrics.put(metric.getId(), metric));
    }

    /**
     * The metric configured under the id, or null.
     */
    public Metric getMetric(String id) {
        return metrics.get(id);
    }
}
