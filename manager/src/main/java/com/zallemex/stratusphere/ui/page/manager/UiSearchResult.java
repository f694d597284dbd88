package com.zallemex.stratusphere.ui.page.manager;

import java.io.Serializable;

/**
 * Marker interface for UiPage search results.  Implemented by POJO objects.
 *
 */
public interface UiSearchResult extends Serializable {
}
