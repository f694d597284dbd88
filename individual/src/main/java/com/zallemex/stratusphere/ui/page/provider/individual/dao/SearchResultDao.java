/*
 * Declares a paged search keyed by a page id and a view card data filter, failing with
 * DataAccessException.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao;

import com.zallemex.stratusphere.ui.page.manager.common.PagedSearchResult;

import org.springframework.dao.DataAccessException;

public interface SearchResultDao {
    
	PagedSearchResult searchPage(String pageId, ViewCardDataFilter viewCardDataFilter) throws DataAccessException;

}
