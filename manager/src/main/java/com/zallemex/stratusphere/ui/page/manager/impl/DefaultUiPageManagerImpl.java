/*
 * Registry mapping page type ids to UiPageProvider instances case-insensitively, by lower-casing
 * each id before it is stored or looked up. A Guava Monitor guards the HashMap, so every read and
 * write happens while the monitor is held. Each type id holds at most one provider instance at a
 * time.
 */
package com.zallemex.stratusphere.ui.page.manager.impl;

import com.google.common.util.concurrent.Monitor;
import com.zallemex.stratusphere.ui.page.manager.UiPageManager;
import com.zallemex.stratusphere.ui.page.manager.UiPageProvider;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultUiPageManagerImpl extends AbstractLoggingObject implements UiPageManager {
    private final Map<String, UiPageProvider> pageProviders = new HashMap<String, UiPageProvider>();
    private final Monitor uiProviderMonitor = new Monitor();

    public DefaultUiPageManagerImpl() {
    }

    public void init() {
    }

    public void destroy() {
    }

    /**
     * Validates and normalises the id: a null provider or an empty id throws
     * IllegalArgumentException, and "Reports" becomes "reports".
     */
    private String getProviderPageTypeId(UiPageProvider pageProvider) {
        if (pageProvider == null) {
            throw new IllegalArgumentException("Provider cannot be null");
        }

        String pageTypeId =  pageProvider.getPageTypeId();

        if (StringUtils.isEmpty(pageTypeId)) {
            throw new IllegalArgumentException("Provider page type id is empty or null");
        }

        return pageTypeId.toLowerCase();
    }

    @Override
    public void registerPageProvider(UiPageProvider pageProvider) {
        String pageTypeId = getProviderPageTypeId(pageProvider);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Registering provider {} for type {}", pageProvider, pageTypeId);
        }

        uiProviderMonitor.enter();

        try {
            UiPageProvider registeredProvider = pageProviders.get(pageTypeId);
            // Registering the same instance again is allowed and leaves the map as it was. A
            // different instance under the same id, such as "REPORTS" after "Reports", is
            // rejected.
            if ((registeredProvider != null) && (registeredProvider != pageProvider)) {
                throw new IllegalStateException("Provider for page type " + pageTypeId + " already registered");
            }

            pageProviders.put(pageTypeId, pageProvider);
        } finally {
            // enter() blocks until the monitor is held, so this check normally passes; Guava's
            // leave() throws when called by a thread that does not hold the monitor.
            if (uiProviderMonitor.isOccupiedByCurrentThread()) {
                uiProviderMonitor.leave();
            }
        }
    }

    @Override
    public void unregisterPageProvider(UiPageProvider pageProvider) {
        String pageTypeId = getProviderPageTypeId(pageProvider);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Unregistering provider {} for type {}", pageProvider, pageTypeId);
        }

        uiProviderMonitor.enter();
        try {
            UiPageProvider registeredProvider = pageProviders.get(pageTypeId);

            // Only the exact registered instance can unregister; an unknown id and a different
            // provider with the same id throw different exception types.
            if (registeredProvider == null) {
                throw new IllegalArgumentException("No provider registered with page type ID " + pageTypeId);
            } else if (registeredProvider != pageProvider) {
                throw new IllegalStateException("Registered provider with page type ID " + pageTypeId + " does not match provided provider");
            }

            pageProviders.remove(pageTypeId);
        } finally {
            if (uiProviderMonitor.isOccupiedByCurrentThread()) {
                uiProviderMonitor.leave();
            }
        }
    }

    @Override
    public boolean isProviderRegistered(UiPageProvider pageProvider) {
        String pageTypeId = getProviderPageTypeId(pageProvider);

        uiProviderMonitor.enter();
        try {
            // Only the type id is checked, so this is true even when a different provider holds
            // that id.
            return pageProviders.containsKey(pageTypeId);
        } finally {
            uiProviderMonitor.leave();
        }
    }

    @Override
    public UiPageProvider getPageProvider(String pageTypeId) {
        if (StringUtils.isEmpty(pageTypeId)) {
            throw new IllegalArgumentException("Provider page type id is empty or null");
        }

        uiProviderMonitor.enter();
        try {
            // Lower-cased as at registration, so "Reports" finds a provider registered as
            // "reports". It returns null when none is registered.
            return pageProviders.get(pageTypeId.toLowerCase());
        } finally {
            uiProviderMonitor.leave();
        }
    }

}
