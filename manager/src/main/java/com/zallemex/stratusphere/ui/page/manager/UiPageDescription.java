package com.zallemex.stratusphere.ui.page.manager;

import java.io.Serializable;

/**
 * Interface implemented by objects that describe a page for presentation in the Stratusphere UI.
 *
 */
public interface UiPageDescription extends Serializable {
}
