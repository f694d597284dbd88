/*
 * Declares two lookups of ViewDescriptions within a UI page request: one by id and one returning
 * every description as a collection, both failing with DataAccessException.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao;

import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewDescription;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface ViewDescriptionDao {
    
    ViewDescription getById(String id, UiPageRequest request) throws DataAccessException;
    Collection<ViewDescription> getAll(UiPageRequest request) throws DataAccessException;

}
