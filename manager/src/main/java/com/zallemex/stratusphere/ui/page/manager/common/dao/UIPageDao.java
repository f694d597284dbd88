package com.zallemex.stratusphere.ui.page.manager.common.dao;

import com.zallemex.stratusphere.ui.page.manager.UiPageDescription;

import java.util.Locale;

import net.sf.oval.constraint.NotNull;

import org.springframework.dao.DataAccessException;

/**
 * Base DAO used for interaction with UI page descriptions
 *
 */
public interface UIPageDao<T extends UiPageDescription> {

    /**
     * Retrieve the page by the given ID
     *
     * @param pageId The identifier of the page to retrieve (required)
     * @param locale The locale of the requesting user
     *
     * @return The page description for the given ID, or null if no description for the given ID could be found
     *
     * @throws DataAccessException If a problem accessing the data occurs
     */
    T getPage(@NotNull() String pageId, Locale locale)
            throws DataAccessException;
}
