package com.zallemex.stratusphere.ui.page.manager;

/**
 * A registry for {@link UiPageProvider} instances.
 *
 */
public interface UiPageManager {

    /**
     * Add a {@link UiPageProvider} to the registry
     *
     * @param provider The provider to register (required)
     */
    void registerPageProvider(UiPageProvider provider);

    /**
     * Remove the page provider from the registry
     *
     * @param provider The provider to remove (required)
     */
    void unregisterPageProvider(UiPageProvider provider);

    /**
     * Check to see if the provided page provider is registered with the UiPageManager.
     *
     * @param provider The provider to check as registered (required)
     * @return true if the provider is registered, false if it is not.
     */
    boolean isProviderRegistered(UiPageProvider provider);

    /**
     * Get the {@link UiPageProvider} for a given page type.
     *
     * @param pageType The type of page to get the provider for (required)
     * @return The UiPageProvider for the given page type
     */
    UiPageProvider getPageProvider(String pageType);
}
