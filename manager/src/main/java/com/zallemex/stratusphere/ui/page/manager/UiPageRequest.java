/*
 * Mutable holder for the context of one page request: the provider being asked, the user's
 * session, the locale, the JAX-RS URI info and the global options. Callers fill it through the
 * setters and pass it to the UiPageProvider methods; nothing here sets defaults or checks values,
 * so any field left unset reads back as null.
 */
package com.zallemex.stratusphere.ui.page.manager;

import com.liquidwarelabs.stratusphere.model.globalopts.GlobalOpts;
import com.liquidwarelabs.stratusphere.model.session.StratusphereSession;

import java.util.Locale;

import javax.ws.rs.core.UriInfo;

/**
 * Represents a client request for data on a UI page from a UiPageProvider
 *
 */
public class UiPageRequest {

    /**
     * Raw UiPageProvider type, so the request does not carry the provider's page, data or search
     * result type parameters.
     */
    private UiPageProvider provider;
    private StratusphereSession session;
    private Locale locale;
    private UriInfo uriInfo;
    private GlobalOpts globalOpts;

    public GlobalOpts getGlobalOpts() {
        return globalOpts;
    }

    public void setGlobalOpts(GlobalOpts globalOpts) {
        this.globalOpts = globalOpts;
    }

    public UriInfo getUriInfo() {
        return uriInfo;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    public UiPageProvider getProvider() {
        return provider;
    }

    public void setProvider(UiPageProvider provider) {
        this.provider = provider;
    }

    public StratusphereSession getSession() {
        return session;
    }

    public void setSession(StratusphereSession session) {
        this.session = session;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
