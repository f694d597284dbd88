/*
 * Serves a UI page type whose pages are views made of cards, backed by DAOs for view descriptions,
 * card data and search results. Request query parameters are parsed into a ViewCardDataFilter,
 * which is shared by every card fetch and search for that request. getPageData checks the filter,
 * the view and any requested card IDs, then submits one task per selected card to a shared
 * executor and waits for them in submission order, so results follow the view's card order.
 * searchPage uses the same parsing but refuses machine and user IDs. The provider registers itself
 * with whichever UiPageManager is set, and unregisters when that manager is replaced or on
 * destroy.
 */
package com.zallemex.stratusphere.ui.page.provider.individual;

import com.google.common.collect.Sets;
import com.zallemex.stratusphere.ui.page.manager.UiPageException;
import com.zallemex.stratusphere.ui.page.manager.UiPageManager;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.common.AbstractUiPageProviderImpl;
import com.zallemex.stratusphere.ui.page.manager.common.PagedSearchResult;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.SearchResultDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataFilter;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewDescriptionDao;
import com.zallemex.stratusphere.ui.page.provider.individual.om.SearchResult;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewDescription;
import com.liquidwarelabs.common.executorservice.ScheduledExecutorServiceFactory;
import com.liquidwarelabs.hashids.HashIdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class IndividualViewsUiPageProvider
    extends AbstractUiPageProviderImpl<ViewDescription, ViewCard, PagedSearchResult<SearchResult>>
{

    /**
     * Returned by getPageTypeId as the type key of the pages this provider serves.
     */
    private static final String PAGE_TYPE_ID = "individualViews";
    
    /**
     * Short query-string keys read by getQueryFilters; start and end are epoch milliseconds.
     */
    private static final String QUERY_PARAM_START_EPOCH_TIME_MS = "s";
    private static final String QUERY_PARAM_END_EPOCH_TIME_MS = "e";
    private static final String QUERY_PARAM_MACHINE_ID = "n";
    private static final String QUERY_PARAM_USER_ID = "u";
    private static final String QUERY_PARAM_SEARCH_STRING = "m";
    private static final String QUERY_PARAM_SEARCH_ORDER = "so";
    private static final String QUERY_PARAM_SEARCH_COLUMN = "sc";
    private static final String QUERY_PARAM_SEARCH_LIMIT = "l";
    private static final String QUERY_PARAM_SEARCH_OFFSET = "o";
    private static final String QUERY_PARAM_INCLUDE_SYSTEM_RESOURCES = "sr";
    
    /**
     * Collaborators are all injected through the setters below; none is created here.
     */
    private UiPageManager uiPageManager;
    private ViewDescriptionDao viewDescriptionDao;
    private ViewCardDataDao viewCardDataDao;
    private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;
    private SearchResultDao searchResultDao;
    /**
     * Optional: when null, machine and user IDs in the query are parsed as plain decimal integers
     * instead of being decoded.
     */
    private HashIdGenerator hashIdGenerator;
    
    
    
    
    public SearchResultDao getSearchResultDao() {
        return searchResultDao;
    }

    public void setSearchResultDao(SearchResultDao searchResultDao) {
        this.searchResultDao = searchResultDao;
    }

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory() {
        return this.scheduledExecutorServiceFactory;
    }
    
    public void setScheduledExecutorServiceFactory(ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
        this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
    }
    
    public ViewCardDataDao getViewCardDataDao() {
        return this.viewCardDataDao;
    }
    
    public void setViewCardDataDao(ViewCardDataDao viewCardDataDao) {
        this.viewCardDataDao = viewCardDataDao;
    }
    
    public String getPageTypeId() {
        return PAGE_TYPE_ID;
    }

    public ViewDescriptionDao getViewDescriptionDao() {
        return this.viewDescriptionDao;
    }
    
    public void setViewDescriptionDao(ViewDescriptionDao viewDescriptionDao) {
        this.viewDescriptionDao = viewDescriptionDao;
    }

    public Collection<ViewDescription> getPageDescriptions(UiPageRequest uiPageRequest) {
        return getViewDescriptionDao().getAll(uiPageRequest);
    }

    @Override
    public ViewDescription getPageDescription(String pageId, UiPageRequest uiPageRequest) {
        // Sets.difference gives the required keys "t" and "i" that the query lacks. With only "t"
        // present it is {i}, and the request fails with 400.
        MultivaluedMap<String, String> queryParams = uiPageRequest.getUriInfo().getQueryParameters();
        Set<String> invalidQueryParams = Sets.difference(Sets.newHashSet("t", "i"), queryParams.keySet());
        if ((invalidQueryParams != null) && (invalidQueryParams.size() > 0)) {
            throw new UiPageException(Response.Status.BAD_REQUEST, new IllegalArgumentException("Invalid query parameters: " + invalidQueryParams));
        }
        // A valid query is not enough: an unknown page ID is also reported as 400, not 404.
        ViewDescription viewDesc = getViewDescriptionDao().getById(pageId, uiPageRequest);
        if (viewDesc == null) {
            getLog().error("No page found with ID {}", pageId);
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        return viewDesc;
    }
    
    private String getQueryParameter(MultivaluedMap<String, String> queryParams, String key) {
        // Only the first value of a repeated key is used. Blank or whitespace-only values become
        // null, so callers can treat missing and empty alike.
        String paramValue = queryParams.getFirst(key);
        return (paramValue != null) ? StringUtils.trimToNull(paramValue) : null;
    }
    
    private ViewCardDataFilter getQueryFilters(UiPageRequest pageRequest) {
        return getQueryFilters(pageRequest, true);
    }
    
    /**
     * Builds the filter in a fixed order of checks, failing with 400 on the first one that fails.
     * Start time, end time and, when machineIdRequired is true, the machine ID are mandatory;
     * everything else is optional.
     */
    private ViewCardDataFilter getQueryFilters(UiPageRequest pageRequest, boolean machineIdRequired) {
        UriInfo uriInfo = pageRequest.getUriInfo();
        if (uriInfo == null) {
            getLog().error("No UriInfo?");
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        ViewCardDataFilter filter = new ViewCardDataFilter();
        
        String paramValue = getQueryParameter(queryParams, QUERY_PARAM_START_EPOCH_TIME_MS);
        if (paramValue == null) {
            getLog().error("No start time provided");
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        
        // NumberFormatException is a subclass of IllegalArgumentException, so a value such as
        // "abc" lands in this catch and becomes 400.
        try {
            filter.setStartEpochTimeMs(Long.parseLong(paramValue));
        } catch (IllegalArgumentException e) {
            getLog().error("Invalid start time: " + paramValue);
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_END_EPOCH_TIME_MS);
        if (paramValue == null) {
            getLog().error("No end time provided");
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        
        // end time is capped at the current time
        try {
            // The clock is read before parsing. For example, a requested end of now plus one hour
            // is stored as now, while an end in the past is kept as sent. The start time is not
            // compared with the end here.
            long timeNowMs = System.currentTimeMillis();
            filter.setEndEpochTimeMs(Long.parseLong(paramValue));
            if (filter.getEndEpochTimeMs() > timeNowMs) {
                filter.setEndEpochTimeMs(timeNowMs);
            }
        } catch (IllegalArgumentException e) {
            getLog().error("Invalid end time: " + paramValue);
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }

        paramValue = getQueryParameter(queryParams, QUERY_PARAM_MACHINE_ID);
        // In search mode (machineIdRequired false) a missing machine ID is allowed, and the block
        // below is skipped.
        if (StringUtils.isEmpty(paramValue) && machineIdRequired) {
            getLog().error("Machine ID missing");
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        
        List<Number> decodedIds = null;
        if (StringUtils.isNotEmpty(paramValue)) {            
            // decode the ID, if needed
            try {
                if (getHashIdGenerator() != null) {
                    decodedIds = getHashIdGenerator().decodeIds(paramValue);
                    // A hash must decode to exactly one number. For example, a value that decodes
                    // to [42] sets node ID 42, while an empty or two-element list raises the
                    // exception caught below.
                    if ((decodedIds == null) || (decodedIds.size() != 1)) {
                        throw new IllegalArgumentException("Invalid decoded machine ID: " + decodedIds);
                    }
                    filter.setNodeId(decodedIds.get(0).intValue());
                }
                else {
                    filter.setNodeId(Integer.parseInt(paramValue));
                }
            } catch (IllegalArgumentException e) {
                getLog().error("Invalid machine ID: " + paramValue);
                throw new UiPageException(Response.Status.BAD_REQUEST);
            }
        }
        
        // The user ID follows the same decode-or-parse rules as the machine ID, but is never
        // required.
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_USER_ID);
        if (StringUtils.isNotEmpty(paramValue)) {
            try {
                if (getHashIdGenerator() != null) {
                    decodedIds = getHashIdGenerator().decodeIds(paramValue);
                    if ((decodedIds == null) || (decodedIds.size() != 1)) {
                        throw new IllegalArgumentException("Invalid decoded user ID: " + decodedIds);
                    }
                    filter.setUserId(decodedIds.get(0).intValue());
                }
                else {
                    filter.setUserId(Integer.parseInt(paramValue));
                }
            } catch (IllegalArgumentException e) {
                getLog().error("Invalid user ID: " + paramValue);
                throw new UiPageException(Response.Status.BAD_REQUEST);
            }
        }
        
        // Free-text search term, trimmed; it stays null when absent or blank.
        filter.setSearchCriteria(getQueryParameter(queryParams, QUERY_PARAM_SEARCH_STRING));
        
        // Limit and offset are applied only when present; otherwise their setters are not called.
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_SEARCH_LIMIT);
        if (StringUtils.isNotEmpty(paramValue)) {
            filter.setLimit(Integer.parseInt(paramValue));
        }
        
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_SEARCH_OFFSET);
        if (StringUtils.isNotEmpty(paramValue)) {
            filter.setOffset(Integer.parseInt(paramValue));
        }

        paramValue = getQueryParameter(queryParams, QUERY_PARAM_SEARCH_ORDER);
        if (StringUtils.isNotEmpty(paramValue)) {
            // Upper-cased before lookup, so "asc" and "ASC" both select ASC. A name that is not a
            // SortOrder constant makes valueOf throw IllegalArgumentException.
            filter.setSortOrder(ViewCardDataFilter.SortOrder.valueOf(paramValue.toUpperCase()));
        }
        else {
            // Ascending is the default when no order is given.
            filter.setSortOrder(ViewCardDataFilter.SortOrder.ASC);
        }
        
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_SEARCH_COLUMN);
        if (StringUtils.isNotEmpty(paramValue)) {
            filter.setSearchColumn(paramValue);
        }
        
        paramValue = getQueryParameter(queryParams, QUERY_PARAM_INCLUDE_SYSTEM_RESOURCES);
        if (!StringUtils.isEmpty(paramValue)) {
            try {
                // parseBoolean gives true only for "true" in any letter case. For example, "yes"
                // or "1" gives false.
                filter.setIncludeSystemResources(Boolean.parseBoolean(paramValue));
            } catch (IllegalArgumentException e) {
                getLog().error("Invalid system-resources definition", e);
            }
        }
        
        // copy in the whole request
        filter.setRequest(pageRequest);
        
        return filter;
    }

    /**
     * Parses the query without requiring a machine ID, then rejects any machine or user ID with
     * 400. Searches therefore never carry those filters to the search DAO.
     */
    public PagedSearchResult searchPage(String pageId, UiPageRequest uiPageRequest) {
        ViewCardDataFilter filter = getQueryFilters(uiPageRequest, false);
        if ((filter.getNodeId() != null) || (filter.getUserId() != null)) {
            getLog().error("User ID {} or machine ID {} defined in search request", filter.getUserId(), filter.getNodeId());
            throw new UiPageException(Response.Status.BAD_REQUEST);
        }
        
        return getSearchResultDao().searchPage(pageId, filter);
    }

    
    /**
     * Parses the filter before looking up the view, so bad time or ID parameters fail before the
     * "t"/"i" check and the page lookup. With no requestedIds, or an empty array, every card of
     * the view is fetched.
     */
    public List<ViewCard> getPageData(String pageId, UiPageRequest uiPageRequest, String... requestedIds) {
        ViewCardDataFilter filter = getQueryFilters(uiPageRequest);
        ViewDescription viewDesc = getPageDescription(pageId, uiPageRequest);
        // The capacity is only a size hint: the number of requested IDs, else the number of cards.
        // Each card task may add several ViewCards.
        List<ViewCard> cardData = new ArrayList<ViewCard>((requestedIds != null) ? requestedIds.length : ((viewDesc.getCards() != null) ? viewDesc.getCards().size() : 0));
        if (viewDesc.getCards() != null) {
            // A null set means "all cards". Duplicate requested IDs collapse into one entry here.
            Set<String> requestedCards = (requestedIds != null) && (requestedIds.length > 0) ? Sets.newHashSet(requestedIds) : null;
            
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting page data for page {}, requested ids {}", viewDesc.getId(), requestedIds);
            }
            
            if (requestedCards != null) {
                Set<String> availableCards = (viewDesc != null) && (viewDesc.getViewCards() != null) ? viewDesc.getViewCards().stream().map(vc -> vc.getId()).collect(Collectors.toSet()) : null;
                // Any requested ID that the view does not define fails the whole call with 400
                // before any fetch is submitted.
                Set<String> missingIds = Sets.difference(requestedCards, availableCards);
                if ((missingIds != null) && (missingIds.size() > 0)) {
                    throw new UiPageException(Response.Status.BAD_REQUEST, new IllegalArgumentException("Invalid page IDs requested: " + missingIds));                    
                }
            }
            
            // create a collection of pending promises
            Collection<Future<List<ViewCard>>> dataResults = new ArrayList<Future<List<ViewCard>>>((cardData != null) ? cardData.size() : 0);
            
            // fan out the requests
            for (ViewCard card : viewDesc.getViewCards()) {
                // The cards of the view are filtered against the requested set; cards not named
                // are not fetched at all.
                if ((requestedCards != null) && !requestedCards.contains(card.getId())) {
                    continue;
                }
                // Each card is fetched on the executor from the factory. All tasks share the same
                // filter instance, which is not modified after getQueryFilters returns.
                dataResults.add(getScheduledExecutorServiceFactory().getExecutorService().submit(
                        new Callable<List<ViewCard>>() {
                            
                            @Override
                            public List<ViewCard> call() throws Exception {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Fetching data for card: {}", card);                                    
                                }
                                return getViewCardDataDao().getData(card, filter);
                            }
                        }
                    ));
            }
            
            // harvest the promises
            try {
                // get blocks on each future in submission order, so output order matches the
                // view's card order whatever order the tasks finish in. The first failing task
                // ends the loop.
                for (Future<List<ViewCard>> result : dataResults) {
                    cardData.addAll(result.get());
                }
            }
            catch (ExecutionException | InterruptedException e) {
                getLog().error("Failed to get card data result", e);
                // A failure or interruption in any one card turns the whole page response into
                // 500; no partial card list is returned.
                throw new UiPageException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        else {
            // A view without cards yields an empty list rather than an error.
            getLog().warn("No cards found for view {}", pageId);
        }
        return cardData;
    }

    public UiPageManager getUiPageManager() {
        return this.uiPageManager;
    }
    
    /**
     * Moves the provider from the old manager to the new one. Unregistering first keeps the
     * provider from staying registered with both. Passing null simply detaches it.
     */
    public void setUiPageManager(UiPageManager uiPageManager) {
        if (this.uiPageManager != null) {
            this.uiPageManager.unregisterPageProvider(this);
        }
        
        this.uiPageManager = uiPageManager;
        
        if (this.uiPageManager != null) {
            this.uiPageManager.registerPageProvider(this);
        }
    }
    
    
    public void init() {
        
    }
    
    /**
     * Unregisters from the current manager but keeps the reference, so a later setUiPageManager
     * call would unregister again before registering.
     */
    public void destroy() {
        if (uiPageManager != null) {
            uiPageManager.unregisterPageProvider(this);
        }
    }

}
