/*
 * Loads page view descriptions from a JSON store and merges each page's cards with the full card
 * definitions from a ViewCardDao. readValues parses the store the same way as the card DAO and
 * keeps only views with an ID. It then rebuilds each view's card list: placeholders pass through,
 * cards with an ID become a copy of the DAO card with the page card laid over it, and cards with
 * neither are dropped. getById and getAll return localized clones. getAll reloads an empty cache
 * first and orders results by an ID list from the resource bundle when one is defined.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.json;

import com.google.gson.Gson;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.common.dao.impl.file.json.AbstractJsonDaoImpl;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewDescriptionDao;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewDescription;
import com.liquidwarelabs.common.fam.FileEvent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;

public class JsonViewDescriptionDaoImpl extends AbstractJsonDaoImpl<String, ViewDescription> implements ViewDescriptionDao {
	/**
	 * Optional; when null, views keep their page-defined cards unmerged and a warning is logged.
	 */
	private ViewCardDao cardDao;
	
	public ViewCardDao getCardDao() {
		return this.cardDao;
	}

	public void setCardDao(ViewCardDao cardDao)  {
		this.cardDao = cardDao;
	}
	
	protected Collection<ViewDescription> readValues(File file, Reader reader, Gson gson) throws IOException  {		
		File daoStoreLocation = new File(getDaoStoreLocation());
		// A directory store holds one view per file, while a single-file store holds an array of
		// views; a null parse result gives an empty list.
		ViewDescription[] views = daoStoreLocation.isDirectory() ? new ViewDescription[] { gson.fromJson(reader, ViewDescription.class) } : gson.fromJson(reader,ViewDescription[].class);
		Collection<ViewDescription> viewList = new ArrayList<ViewDescription>(views != null ? views.length : 0);
		
		//Preprocess the views to get data from card DAO
		if(views != null)  {
			for(ViewDescription view : views)  {
				
				if(view != null && view.getId() != null) {
					// Get correct card data from card DAO
					if(this.getCardDao() != null)  {
						// A null or empty card list leaves the view's cards as they were read.
						if(view.getCards() != null && !view.getCards().isEmpty()) {
							List<ViewCard> viewCards = new ArrayList<>(view.getCards().size());
							
							// Every branch below assigns daoCard, so no value carries over from
							// the previous card.
							ViewCard daoCard = null;
							
							for(ViewCard card : view.getViewCards()) {
								
								//If this is a placeholder card, pass through to output card set					
								if(card.getPlaceHolder() != null && card.getPlaceHolder()) {
									if(this.getLog().isTraceEnabled()) this.getLog().trace("Passing through placeholder card {}",card);
									daoCard = card;
								}
								//Get metric type and grab correct data from card DAO
								else if(card.getId() != null) {
									if(this.getLog().isTraceEnabled()) this.getLog().trace("Read page card {}, merging with DAO",card);
									
									// The null request means the card DAO localizes with whatever
									// bundle getResourceBundle gives for a null locale. The result
									// is cloned again so the page card's override never touches
									// the copy the card DAO returned.
									daoCard = getCardDao().getByMetric(card.getId(), null);
									if(daoCard != null)  {
										daoCard = daoCard.clone();
										daoCard.override(card);
										
										if(this.getLog().isTraceEnabled()) this.getLog().trace("Updating page with card {}",daoCard);
									}
									else  {
										// An ID the card DAO doesn't know keeps the page card
										// exactly as written.
										getLog().warn("No card found with type {}, passing through page card, likely invalid", card.getMetric());
										daoCard = card;
									}
								}  else  {
									// A card with no placeholder flag and no ID has nothing to
									// merge with, so it is left out of the page.
									getLog().warn("Page-card {} does not have metric type, removing",card);
									daoCard = null;
								}
								
								if(daoCard != null) {
									if(this.getLog().isTraceEnabled()) this.getLog().trace("Adding card {} to page",daoCard);
									viewCards.add(daoCard);
								}
							}
							
							// The rebuilt list keeps the page's card order, minus dropped cards.
							view.setViewCards(viewCards);							
						}
					}  else  {
						this.getLog().warn("No card DAO available, only using page-defined values");
					}
					
					if(this.getLog().isTraceEnabled()) this.getLog().trace("Processed view: {}",view);
						
					viewList.add(view);
				}  else {
					// Only views that are null or have a null ID reach this branch, so the logged
					// ID is always null.
					getLog().warn("View with ID {} already defined, ignoring {}", view != null ? view.getId() : null, view);
				}
			}
		}
		
		if(this.getLog().isTraceEnabled()) this.getLog().trace("Returning view list: {}",viewList);
		
		return viewList;
	}
	@Override
	protected String getCacheKey(ViewDescription viewDescription) {
		// readValues only admits views with an ID, so each view it returns has a key.
		return viewDescription.getId();
	}
	@Override
	protected ViewDescription prepareForSave(String id, ViewDescription viewDescription) {
		// Writes are rejected; descriptions are read-only here.
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	protected ViewDescription initI18NValues(ViewDescription viewDescription, Locale locale) {
		if(this.getLog().isTraceEnabled()) this.getLog().trace("Initializing i18n values: {}",viewDescription);
		
		ViewDescription newDesc = viewDescription != null ? viewDescription.clone() : null;
		
		if(newDesc != null)  {
			newDesc.overrideI18NValues(null, this.getResourceBundle(locale));
		}
		
		return newDesc;
	}
	
	@Override
	public ViewDescription getById(String id, UiPageRequest request) throws DataAccessException {
		if(this.getLog().isTraceEnabled()) this.getLog().trace("Getting description by id {}",id);
		
		// An unknown ID gives null from getValue, and initI18NValues passes that null through.
		return initI18NValues(getValue(id), request != null ? request.getLocale() : null);
	}
	
	@Override
	public Collection<ViewDescription> getAll(UiPageRequest request) throws DataAccessException {
		if(this.getLog().isTraceEnabled()) this.getLog().trace("Getting all views");
		
		Map<String, ViewDescription> cacheValues = this.getCacheValues();
		// An empty cache is filled by sending the base class a MODIFIED event for the store
		// directory before anything is read.
		if(cacheValues.size() == 0) {
			if(this.getLog().isTraceEnabled()) this.getLog().trace("Cache is empty on get-all, filling");
			super.onFileStoreChange(new FileEvent(this,new File(this.getDaoStoreDirectory()),FileEvent.Change.MODIFIED, this));
		}
		
		//See if an order parameter is available in language files
		String order = this.getString(getResourceBundle(request != null ? request.getLocale() : null), "ViewDescription.order");
		List<ViewDescription> descriptions = null;
		
		// The bundle key ViewDescription.order lists IDs split on commas without trimming. For
		// example, "a,b,c" returns a, b, c in that order, while "a, b" looks up " b". Unknown IDs
		// are logged and skipped, a repeated ID appears twice, and views not listed are left out.
		if(StringUtils.isNotEmpty(order)) {
			if(this.getLog().isTraceEnabled()) this.getLog().trace("Description order is: {}",order);
			
			//Order has been defined, use it
			String[] ids = order.split("\\,");
			
			descriptions = new ArrayList<>(ids.length);
			
			ViewDescription description = null;
			for(String id : ids) {
				description = this.getValue(id);
				if(description != null) descriptions.add(description);
				else this.getLog().warn("No description found for declared order id {}",id);
			}			
		}
		else {
			if(this.getLog().isWarnEnabled()) this.getLog().warn("getAll() called with no defined order available, order unpredictable");
			// Without an order, results follow the cache map's iteration order.
			descriptions = new ArrayList<>(this.getCacheValues().values());
		}
		
		// Each description is cloned and localized individually, so the cached values are not
		// handed out.
		return descriptions.stream().map(vd -> initI18NValues(vd, request != null ? request.getLocale() : null)).collect(Collectors.toList());
	}
}
