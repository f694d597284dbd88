/*
 * Carries the parameters of one page data or search request as plain mutable fields that callers
 * fill through setters before handing the filter on. In the DAO test a filter gets a start and end
 * in epoch milliseconds, a node id and the page request, and the DAO receives it together with the
 * card.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao;

import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;

/**
 * The query parameters of a page data or search request: time range, machine and user, search and
 * paging.
 */
public class ViewCardDataFilter {

    public enum SortOrder {
        ASC, DESC
    }

    /**
     * Epoch milliseconds; as primitives the start and end read as zero until set.
     */
    private long startEpochTimeMs;
    private long endEpochTimeMs;
    /**
     * The ids, the paging values and the sort order are object types, so each stays null until a
     * caller sets it.
     */
    private Integer nodeId;
    private Integer userId;
    private Integer limit;
    private Integer offset;
    /**
     * Free text of a search, kept apart from the column it sorts or searches on.
     */
    private String searchCriteria;
    private String searchColumn;
    private SortOrder sortOrder;
    private boolean includeSystemResources;
    /**
     * Gives the DAO the request's global options and locale, which it reads alongside the filter.
     */
    private UiPageRequest request;

    public long getStartEpochTimeMs() {
        return startEpochTimeMs;
    }

    public void setStartEpochTimeMs(long startEpochTimeMs) {
        this.startEpochTimeMs = startEpochTimeMs;
    }

    public long getEndEpochTimeMs() {
        return endEpochTimeMs;
    }

    public void setEndEpochTimeMs(long endEpochTimeMs) {
        this.endEpochTimeMs = endEpochTimeMs;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public String getSearchColumn() {
        return searchColumn;
    }

    public void setSearchColumn(String searchColumn) {
        this.searchColumn = searchColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isIncludeSystemResources() {
        return includeSystemResources;
    }

    public void setIncludeSystemResources(boolean includeSystemResources) {
        this.includeSystemResources = includeSystemResources;
    }

    public UiPageRequest getRequest() {
        return request;
    }

    public void setRequest(UiPageRequest request) {
        this.request = request;
    }
}
