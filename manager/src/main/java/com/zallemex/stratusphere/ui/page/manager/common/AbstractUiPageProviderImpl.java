/*
 * Base class for page providers that adds logging through its parent and a default searchPage.
 * Subclasses supply the page type, descriptions and data, and override searchPage only if they
 * support search.
 */
package com.zallemex.stratusphere.ui.page.manager.common;

import com.zallemex.stratusphere.ui.page.manager.UiPageDescription;
import com.zallemex.stratusphere.ui.page.manager.UiPageProvider;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.UiSearchResult;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;

import java.io.Serializable;

/**
 * Base object for {@link UiPageProvider} implementations
 *
 */
public abstract class AbstractUiPageProviderImpl<P extends UiPageDescription, D extends Serializable, S extends UiSearchResult> extends AbstractLoggingObject
        implements UiPageProvider<P, D, S> {

    @Override
    public PagedSearchResult<S> searchPage(String pageId, UiPageRequest request) {
        // Any provider that does not override this fails every search call with an exception
        // instead of returning an empty result.
        throw new UnsupportedOperationException("Search not supported");
    }
}
