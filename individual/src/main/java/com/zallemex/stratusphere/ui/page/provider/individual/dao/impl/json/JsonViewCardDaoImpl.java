/*
 * Loads view cards from a JSON store, fills in their overview metrics from a service, and hands
 * out copies localized for a request's locale. readValues parses the store and drops every card
 * without an ID. For each card it keeps, it defaults a missing overview-metric ID to the metric's
 * name, then swaps in the service's metric when the service knows that ID. Cards are cached by ID,
 * and getByMetric returns a clone of the cached card with bundle values applied. Saving is not
 * supported and throws.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.json;

import com.google.gson.Gson;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.common.dao.impl.file.json.AbstractJsonDaoImpl;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDao;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.liquidwarelabs.stratusphere.api.overview.OverviewApiService;
import com.liquidwarelabs.stratusphere.api.overview.om.Metric;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.dao.DataAccessException;

public class JsonViewCardDaoImpl  extends AbstractJsonDaoImpl<String, ViewCard> implements ViewCardDao {
	/**
	 * Optional collaborator; when it is null, cards keep the overview metric read from JSON.
	 */
	private OverviewApiService overviewApiService;
	
	protected Collection<ViewCard> readValues(File file, Reader reader, Gson gson) throws IOException {
		File daoStoreLocation = new File(getDaoStoreLocation());
		// A directory store holds one card object per file, while a single-file store holds an
		// array of cards. A JSON null gives a null array, which yields an empty list; an empty or
		// null card file gives a null card, which is skipped.
		ViewCard[] cards = daoStoreLocation.isDirectory() ? new ViewCard[] { gson.fromJson(reader, ViewCard.class) } : gson.fromJson(reader,ViewCard[].class);
		Collection<ViewCard> cardList = new ArrayList<ViewCard>(cards != null ? cards.length : 0);
		
		if(cards != null)  {
			for(ViewCard card : cards)  {
				if(getLog().isTraceEnabled()){
					getLog().trace("Read card: {}",card);
				}
					
				if(card != null && card.getId() != null) {
					// The service lookup below needs an ID, so a metric named "X" with no ID is
					// looked up as "X".
					if(card.getOverviewMetric() != null && card.getOverviewMetric().getId() == null) card.getOverviewMetric().setId(card.getOverviewMetric().getName());
					
					//If the card has an overview metric, replace it with the one from the overview service
					if(card.getOverviewMetric() != null)  {
						// With no service, or no metric known for this ID, the JSON metric stays
						// on the card.
						Metric ovMetric = this.getOverviewApiService() != null ? getOverviewApiService().getMetric(card.getOverviewMetric().getId()) : null;
						if(ovMetric != null)  {
							if(getLog().isTraceEnabled()) getLog().trace("Overwriting overview metric from one received from service call: {}",ovMetric);
							card.setOverviewMetric(ovMetric);							
						}
					}
					
					cardList.add(card);
				}  else getLog().warn("Ignoring invalid card {}, no ID defined",card);
			}
		}
		
		if(getLog().isTraceEnabled())getLog().trace("Returning card list: {}",cardList);
		
		return cardList;
	}
	
	public OverviewApiService getOverviewApiService() {
		return this.overviewApiService;
	}
	public void setOverviewApiService(OverviewApiService overviewApiService) {
		this.overviewApiService = overviewApiService;
	}

	
	@Override
	protected String getCacheKey(ViewCard viewCard) {
		// readValues only returns cards with a non-null ID, so every card it produces has a cache
		// key.
		return viewCard.getId();
	}
	@Override
	protected ViewCard prepareForSave(String key, ViewCard viewCard) {
		// Writes are rejected; the store is only ever read through this DAO.
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	protected ViewCard initI18NValues(ViewCard value, Locale locale) {
		if(getLog().isTraceEnabled())getLog().trace("initializing i18n values for card: {}",value);
		
		// A null card yields null; otherwise a clone, not the cached card, receives the localized
		// values, with a null key prefix.
		ViewCard newCard = value != null ? value.clone() : null;
		if(newCard != null)  {
			ResourceBundle bundle = this.getResourceBundle(locale);
			newCard.overrideI18NValues(null,bundle);
		}
	
		return newCard;
	}
	
	@Override
	public ViewCard getByMetric(String id, UiPageRequest request) throws DataAccessException {
		// A null request gives a null locale, which is passed to getResourceBundle unchanged.
		return this.initI18NValues(this.getValue(id), request != null ? request.getLocale() : null);
	}
}
