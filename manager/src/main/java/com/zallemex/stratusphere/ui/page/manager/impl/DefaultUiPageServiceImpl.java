/*
 * Serves page descriptions, search results and page data as JSON over three GET endpoints that
 * share the query parameters t (page type) and i (page id). Each request first goes through
 * getPageRequest, which checks the session and a read permission built from the type and id. It
 * then finds the type's provider in the UiPageManager and bundles it with the locale, URI info and
 * global options. The endpoint asks that provider for its result, and handleException turns any
 * exception into an HTTP status. The page manager and session util must be injected before
 * requests arrive; the global-options DAO is optional.
 */
package com.zallemex.stratusphere.ui.page.manager.impl;

import com.zallemex.stratusphere.ui.page.manager.UiPageData;
import com.zallemex.stratusphere.ui.page.manager.UiPageDescription;
import com.zallemex.stratusphere.ui.page.manager.UiPageException;
import com.zallemex.stratusphere.ui.page.manager.UiPageManager;
import com.zallemex.stratusphere.ui.page.manager.UiPageProvider;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.manager.UiPageService;
import com.zallemex.stratusphere.ui.page.manager.common.PagedSearchResult;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;
import com.liquidwarelabs.stratusphere.dao.globalopts.GlobalOptsDao;
import com.liquidwarelabs.stratusphere.model.session.StratusphereSession;
import com.liquidwarelabs.stratusphere.model.user.Permission;
import com.liquidwarelabs.stratusphere.session.SessionRequired;
import com.liquidwarelabs.stratusphere.session.StratusphereSessionUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * getPageRequest checks for a session itself and answers 401 without one, whatever the class-level
 * annotation does.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path("/")
@SessionRequired
public class DefaultUiPageServiceImpl extends AbstractLoggingObject implements UiPageService {
    private UiPageManager uiPageManager;
    private StratusphereSessionUtil stratusphereSessionUtil;

    /**
     * Optional: when it is null, requests carry null global options.
     */
    private GlobalOptsDao globalOptsDao;

    public GlobalOptsDao getGlobalOptsDao() {
        return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
        this.globalOptsDao = globalOptsDao;
    }

    public void init() {
    }

    public void destroy() {
    }

    public StratusphereSessionUtil getStratusphereSessionUtil() {
        return stratusphereSessionUtil;
    }

    public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
    }

    public UiPageManager getUiPageManager() {
        return uiPageManager;
    }

    public void setUiPageManager(UiPageManager uiPageManager) {
        this.uiPageManager = uiPageManager;
    }

    @Override
    @Path("/search")
    @GET
    public Response searchPage(@Context HttpServletRequest httpRequest,
        @QueryParam("t") String pageType,
        @QueryParam("i") String pageId,
        @Context UriInfo uriInfo) {

        Response resp = null;
        UiPageRequest pageRequest = null;

        try {
            pageRequest = getPageRequest(httpRequest, pageType, pageId, uriInfo);
            // getPageRequest returns a request with a provider or throws, so this branch is never
            // taken with a null request.
            if (pageRequest.getProvider() == null) {
                return resp;
            }

            // The raw id is passed on; its read permission was already checked in getPageRequest.
            PagedSearchResult searchResults = pageRequest.getProvider().searchPage(pageId, pageRequest);

            // A provider returning null is answered with 400, not treated as an empty result.
            if (searchResults == null) {
                getLog().error("No page returned for provider {}, ids {}", pageType, pageId);
                resp = Response.status(Status.BAD_REQUEST).build();

                return resp;
            }

            resp = Response.ok().entity(searchResults).build();

        } catch (Exception e) {
            // pageRequest is still null here when getPageRequest threw, so the handler has to cope
            // without a provider or a session.
            resp = handleException(httpRequest, pageType, pageId, pageRequest, e);
        }

        return resp;
    }

    /**
     * Maps failures to statuses: a UiPageException keeps its own status (such as FORBIDDEN from
     * getPageRequest), and IllegalArgumentException becomes 400. Anything else becomes 500,
     * including InterruptedException or ExecutionException raised while loading global options.
     * Each failure is logged with the provider class, type, id, user and address where known.
     */
    private Response handleException(HttpServletRequest httpRequest,
        String pageType,
        String pageId,
        UiPageRequest pageRequest,
        Exception e) {

        Response resp;
        if (e instanceof UiPageException) {
            // The address prefers the session's remote IP and falls back to the HTTP request's
            // remote host when no session is attached.
            getLog().error("Provider {} for type {} returned status {}, id {}, user {}, address {}",
                new Object[] {((pageRequest != null) && (pageRequest.getProvider() != null) ? pageRequest.getProvider().getClass() : null),
                              pageType,
                              ((UiPageException) e).getStatus(),
                              pageId,
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getUser() : null),
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getRemoteIp() : httpRequest.getRemoteHost()),
                              e});
            resp = Response.status(((UiPageException) e).getStatus()).build();
        } else if (e instanceof IllegalArgumentException) {
            getLog().error("Provider {} for type {} returned illegal argument, id {}, user {}, address {}",
                new Object[] {((pageRequest != null) && (pageRequest.getProvider() != null) ? pageRequest.getProvider().getClass() : null),
                              pageType,
                              pageId,
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getUser() : null),
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getRemoteIp() : httpRequest.getRemoteHost()),
                              e});
            resp = Response.status(Status.BAD_REQUEST).build();
        } else {
            getLog().error("Provider {} for type {} returned error, id {}, user {}, address {}",
                new Object[] {((pageRequest != null) && (pageRequest.getProvider() != null) ? pageRequest.getProvider().getClass() : null),
                              pageType,
                              pageId,
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getUser() : null),
                              ((pageRequest != null) && (pageRequest.getSession() != null) ? pageRequest.getSession().getRemoteIp() : httpRequest.getRemoteHost()),
                              e});
            resp = Response.serverError().build();
        }
        return resp;
    }

    @Override
    @Path("/data")
    @GET
    public Response getPageData(@Context HttpServletRequest httpRequest,
        @QueryParam("t") String pageType,
        @QueryParam("i") String pageId,
        @QueryParam("d") String dataIds,
        @Context UriInfo uriInfo) {

        Response resp = null;
        UiPageRequest pageRequest = null;

        try {
            pageRequest = getPageRequest(httpRequest, pageType, pageId, uriInfo);
            if (pageRequest.getProvider() == null) {
                return resp;
            }

            // dataIds is split on literal dots: "a.b.c" gives [a, b, c]. String.split drops
            // trailing empty parts, so "a.." gives [a], and a missing d parameter passes null.
            List<UiPageData> pageData = pageRequest.getProvider().getPageData(pageId, pageRequest, (dataIds != null ? dataIds.split("\\.") : null));

            // Only a null list is answered with 400; an empty list is still returned with 200.
            if (pageData == null) {
                getLog().error("No page returned for provider {}, ids {}", pageType, pageId);
                resp = Response.status(Status.BAD_REQUEST).build();

                return resp;
            }

            resp = Response.ok().entity(pageData).build();

        } catch (Exception e) {
            resp = handleException(httpRequest, pageType, pageId, pageRequest, e);
        }

        return resp;
    }

    /**
     * Builds the request or throws, and never returns null. The checks run in a fixed order, each
     * with its own status: an empty type gives 400, no session 401, a missing permission 403 and
     * an unknown type 400. Because permission is checked before the provider lookup, an unknown
     * type without permission answers 403, not 400.
     */
    private UiPageRequest getPageRequest(HttpServletRequest httpRequest, String pageType, String pageId, UriInfo uriInfo) throws UiPageException, InterruptedException, ExecutionException {
        UiPageRequest request = null;

        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting page provider for type {}, id {}, URI info {}", new Object[] {pageType, pageId, uriInfo});
        }

        if (StringUtils.isNotEmpty(pageType)) {
            StratusphereSession session = getStratusphereSessionUtil().getSession();
            if (session != null) {
                // Read permission for this page: t=reports with i=42 requires lwlui.reports.42.r,
                // and with no i it requires lwlui.reports.*.r.
                Permission pagePermission = Permission.fromPermissionDefinition("lwlui." + pageType + "." + (pageId != null ? pageId : "*") + ".r");
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Confirm user {} has permission {}", new Object[] {session.getUser(), pagePermission});
                }
                if (session.getPermissions().implies(pagePermission)) {
                    // The manager lower-cases the type, so t=Reports and t=reports reach the same
                    // provider.
                    UiPageProvider provider = uiPageManager.getPageProvider(pageType);
                    if (provider != null) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Found provider {} for type {}", provider, pageType);
                        }
                        request = new UiPageRequest();
                        request.setProvider(provider);
                        request.setSession(session);
                        // The locale comes from the HTTP request, falling back to the JVM default
                        // when no request is injected.
                        request.setLocale(httpRequest != null ? httpRequest.getLocale() : Locale.getDefault());
                        request.setUriInfo(uriInfo);
                        // Global options are fetched on every request through two nested get()
                        // calls. Their checked exceptions propagate to the endpoint's handler and
                        // end as 500.
                        request.setGlobalOpts(getGlobalOptsDao() != null ? getGlobalOptsDao().get().get() : null);
                    } else {
                        getLog().warn("No provider found for page type {}", pageType);
                        throw new UiPageException(Status.BAD_REQUEST);
                    }
                } else {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Permission denied for {}", pagePermission);
                    }
                    throw new UiPageException(Status.FORBIDDEN);
                }
            } else {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("No active session found");
                }
                throw new UiPageException(Status.UNAUTHORIZED);
            }
        } else {
            getLog().error("Page request for empty type");
            throw new UiPageException(Status.BAD_REQUEST);
        }

        return request;
    }

    @Override
    @GET
    public Response getPage(@Context HttpServletRequest httpRequest,
        @QueryParam("t") String pageType,
        @QueryParam("i") String pageId,
        @Context UriInfo uriInfo) {

        Response resp = null;
        UiPageRequest pageRequest = null;
        try {
            pageRequest = getPageRequest(httpRequest, pageType, pageId, uriInfo);

            if (pageRequest != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Requesting page {}, type {}, from provider {}", new Object[] {pageId, pageType, pageRequest.getProvider()});
                }
                // With no i, the provider lists all of its page descriptions. With an id, only
                // that page is returned, and a null description becomes 400.
                if (StringUtils.isNotEmpty(pageId)) {
                    UiPageDescription pageDesc = pageRequest.getProvider().getPageDescription(pageId, pageRequest);

                    if (pageDesc != null) {
                        resp = Response.ok().entity(pageDesc).build();
                    } else {
                        getLog().error("No page returned for provider {}, id {}", pageType, pageId);
                        resp = Response.status(Status.BAD_REQUEST).build();
                    }
                } else {
                    resp = Response.ok().entity(pageRequest.getProvider().getPageDescriptions(pageRequest)).build();
                }
            }
        } catch (Exception e) {
            resp = handleException(httpRequest, pageType, pageId, pageRequest, e);
        }

        return resp;
    }
}
