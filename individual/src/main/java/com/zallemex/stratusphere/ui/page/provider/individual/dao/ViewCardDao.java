/*
 * Declares a lookup of the ViewCard for a metric id within a UI page request, failing with
 * DataAccessException.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao;

import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;

import org.springframework.dao.DataAccessException;

public interface ViewCardDao {
    
    ViewCard getByMetric(String metricId, UiPageRequest request) throws DataAccessException;

}
