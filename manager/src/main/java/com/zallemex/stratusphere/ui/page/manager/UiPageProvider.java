package com.zallemex.stratusphere.ui.page.manager;

import com.zallemex.stratusphere.ui.page.manager.common.PagedSearchResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Interface for objects that provide data for pages used in the UI of Stratusphere. The APIs described in the
 * {@link UiPageService} interface serve as the access method for interacting with data provided by the
 * UiPageProvider interface.
 *
 */
public interface UiPageProvider<P extends UiPageDescription, D extends Serializable, S extends UiSearchResult> {

    /**
     * Parameter name used to specify page type on REST API endpoints
     */
    String QUERY_PARAM_PAGE_TYPE = "t";

    /**
     * Parameter name used to specify page ID on REST API endpoints
     */
    String QUERY_PARAM_PAGE_ID = "i";

    /**
     * Parameter name used to specify page data ID on REST API endpoints
     */
    String QUERY_PARAM_PAGE_DATA_ID = "d";

    /**
     * The identifier used to indicate the type of pages this provider provides
     *
     * @return The identifier for the type of pages this provider provides
     */
    String getPageTypeId();

    /**
     * Get all page descriptions that this {@link UiPageProvider} knows about, subject to any filters specified on the given UiRequest
     *
     * @param request Information about the page request
     *
     * @return A collection of all available page descriptions subject to any filters specified on the given UIRequest
     */
    Collection<P> getPageDescriptions(UiPageRequest request);

    /**
     * Get the page description for the given page ID, subject to any filters specified on the given UiRequest
     *
     * @param pageId The identifier of the page to get the page for (required)
     * @param request Information about the page request
     *
     * @return The page description for the given page ID, or null if it does not exist or is excluded by the UiRequest
     */
    P getPageDescription(String pageId, UiPageRequest request);

    /**
     * Get any number of {@link UiPageData} objects associated with the page whose ID is provided;
     * <code>dataIds</code> is provided to allow optimizations in reading/loading data as opposed to loading it all the time
     *
     * @param pageId The identifier of the page to get data objects for (required)
     * @param request Information about the page request
     * @param dataIds Identifiers of data objects to get along for the ride, or all if none are specified;
     * implementations are allowed to return additional data objects not requested, i.e. IDs are not an exact filter but
     * serve only as a hint
     *
     * @return A list of data objects associated with the given page ID, or an empty list if none is found associated with the given page ID
     */
    List<D> getPageData(String pageId, UiPageRequest request, String... dataIds);

    /**
     * Perform a search against the given page subject to filters contained in the provided UiRequest.
     *
     * @param pageId The identifier of the page to perform the search on
     * @param request contains filter and other information needed to perform the search
     * @return A results object which may contain wrapped instances of {@link UiSearchResult}
     */
    PagedSearchResult<S> searchPage(String pageId, UiPageRequest request);
}
