/*
 * Tests how DefaultUiPageManagerImpl keys page providers by their page type id, covering
 * registering, lookup that ignores case, and unregistering. Providers count by instance, so two
 * providers with the same type are different providers.
 */
package com.zallemex.stratusphere.ui.page.manager.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallemex.stratusphere.ui.page.manager.UiPageDescription;
import com.zallemex.stratusphere.ui.page.manager.UiPageProvider;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.UiSearchResult;
import com.zallemex.stratusphere.ui.page.manager.common.AbstractUiPageProviderImpl;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class DefaultUiPageManagerImplTest {

    /**
     * A provider that answers only its type id; its page methods return null, since no test calls
     * them.
     */
    private static UiPageProvider provider(String type) {
        return new AbstractUiPageProviderImpl<UiPageDescription, String, UiSearchResult>() {
            public String getPageTypeId() {
                return type;
            }

            public Collection<UiPageDescription> getPageDescriptions(UiPageRequest request) {
                return null;
            }

            public UiPageDescription getPageDescription(String pageId, UiPageRequest request) {
                return null;
            }

            public List<String> getPageData(String pageId, UiPageRequest request, String... dataIds) {
                return null;
            }
        };
    }

    @Test
    public void registersOnceAndLooksUpIgnoringCase() {
        DefaultUiPageManagerImpl manager = new DefaultUiPageManagerImpl();
        UiPageProvider provider = provider("individualViews");

        manager.registerPageProvider(provider);
        // Registering the same instance a second time is accepted without an error.
        manager.registerPageProvider(provider);

        assertTrue(manager.isProviderRegistered(provider));
        // Lookup ignores case, so any casing of the type finds the provider.
        assertSame(provider, manager.getPageProvider("INDIVIDUALVIEWS"));
        assertSame(provider, manager.getPageProvider("individualviews"));
    }

    @Test
    public void refusesAnotherProviderForATakenType() {
        DefaultUiPageManagerImpl manager = new DefaultUiPageManagerImpl();
        UiPageProvider provider = provider("individualViews");
        manager.registerPageProvider(provider);

        // A new instance whose type differs only in case still collides with the taken type and is
        // refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.registerPageProvider(provider("IndividualViews")));
        // The refused registration leaves the first provider in place.
        assertSame(provider, manager.getPageProvider("individualViews"));
    }

    @Test
    public void onlyTheRegisteredInstanceUnregisters() {
        DefaultUiPageManagerImpl manager = new DefaultUiPageManagerImpl();
        UiPageProvider provider = provider("individualViews");
        manager.registerPageProvider(provider);

        // A different instance with the same type cannot remove the registered one.
        assertThrows(IllegalStateException.class, () -> manager.unregisterPageProvider(provider("individualViews")));
        assertSame(provider, manager.getPageProvider("individualViews"));

        manager.unregisterPageProvider(provider);
        assertFalse(manager.isProviderRegistered(provider));
        // Once the provider is removed, unregistering it again throws IllegalArgumentException
        // rather than IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> manager.unregisterPageProvider(provider));
    }
}
