package com.zallemex.stratusphere.ui.page.manager.common;

import com.zallemex.stratusphere.ui.page.manager.UiSearchResult;

import java.util.List;

/**
 * One page of search results with the number of records that match over all pages.
 */
public class PagedSearchResult<T> implements UiSearchResult {
    private List<T> results;
    /**
     * Counts matches on all pages, so it can exceed the size of results; null until set.
     */
    private Integer totalRecordCount;

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    public Integer getTotalRecordCount() {
        return totalRecordCount;
    }

    public void setTotalRecordCount(Integer totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }
}
