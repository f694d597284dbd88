/*
 * Declares loading the list of ViewCards that hold data for one ViewCard under a view card data
 * filter.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao;

import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface ViewCardDataDao {
    
    List<ViewCard> getData(ViewCard viewCard, ViewCardDataFilter viewCardDataFilter) throws DataAccessException;
    
}
