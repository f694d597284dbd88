package com.zallemex.stratusphere.ui.page.manager;

import java.io.Serializable;

/**
 * Interface implemented by objects that hold page data
 *
 */
public interface UiPageData extends Serializable {
}
