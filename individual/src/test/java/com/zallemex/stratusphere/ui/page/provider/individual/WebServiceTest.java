/*
 * Starts the web app once for the class and checks the view list, a single view's cards, the
 * status codes for session, permission and type errors, and the case-insensitive lookup of the
 * provider. The UiPageManager is held so the class teardown can check after stopping that shutting
 * the context removed the provider.
 */
package com.zallemex.stratusphere.ui.page.provider.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.liquidwarelabs.stratusphere.model.session.StratusphereSession;
import com.liquidwarelabs.stratusphere.session.StratusphereSessionUtil;
import com.zallemex.stratusphere.ui.page.manager.UiPageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view list, one view, access and the provider registry over HTTP, through the shipped context
 * and data.
 */
public class WebServiceTest {
    private static WebAppServer server;
    /**
     * Kept in a field because the context cannot be queried after stop.
     */
    private static UiPageManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = new WebAppServer(Collections.emptyMap());
        manager = server.context().getBean(UiPageManager.class);
    }

    @AfterClass
    public static void stopUnregistersTheProvider() throws Exception {
        server.stop();
        // Once the context is stopped, looking up the provider by type gives null.
        assertNull(manager.getPageProvider("individualViews"));
    }

    private static List<String> strings(JsonArray array, String member) {
        List<String> values = new ArrayList<>();
        array.forEach(e -> values.add(e.getAsJsonObject().get(member).getAsString()));
        return values;
    }

    private static int status(String pathAndQuery) throws Exception {
        return server.get(pathAndQuery).statusCode();
    }

    @Test
    public void listsTheViewsInBundleOrderLocalised() throws Exception {
        JsonArray views = server.getJson("/?t=individualViews").getAsJsonArray();
        assertEquals(List.of("machine", "user"), strings(views, "id"));
        assertEquals(List.of("Machine", "User"), strings(views, "title"));

        // The same list in German, selected by the Accept-Language header.
        JsonArray german = server.getJson("/?t=individualViews", "Accept-Language", "de").getAsJsonArray();
        assertEquals(List.of("Maschine", "Benutzer"), strings(german, "title"));
    }

    @Test
    public void oneViewHasItsCardsFromTheCardStore() throws Exception {
        JsonObject view = server.getJson("/?t=individualViews&i=machine").getAsJsonObject();
        JsonArray cards = view.getAsJsonArray("cards");

        assertEquals("Machine", view.get("title").getAsString());
        assertEquals(List.of("cpu", "disks", "processes"), strings(cards, "id"));
        assertEquals(List.of("CPU", "Disks", "Top processes"), strings(cards, "title"));
        assertEquals("mat:memory", cards.get(0).getAsJsonObject().get("icon").getAsString());
        // The third card, processes, has width 2.
        assertEquals(2, cards.get(2).getAsJsonObject().get("width").getAsInt());

        // The user view's first card has a name as well as an id and title.
        JsonElement metric = server.getJson("/?t=individualViews&i=user").getAsJsonObject().getAsJsonArray("cards").get(0);
        assertEquals("vdiUx", metric.getAsJsonObject().get("id").getAsString());
        assertEquals("UX score", metric.getAsJsonObject().get("name").getAsString());

        // An unknown view id gives 400, not an empty view.
        assertEquals(400, status("/?t=individualViews&i=nothing"));
    }

    @Test
    public void checksSessionPermissionAndType() throws Exception {
        // The configured session lacks permission for otherViews, so the answer is 403 before the
        // type is even checked.
        assertEquals(403, status("/?t=otherViews"));
        assertEquals(403, status("/data?t=otherViews&i=machine"));
        assertEquals(400, status("/?t="));
        // Without t the answer is 400.
        assertEquals(400, status("/search"));

        StratusphereSessionUtil sessionUtil = server.context().getBean(StratusphereSessionUtil.class);
        StratusphereSession configured = sessionUtil.getSession();
        try {
            StratusphereSession everything = new StratusphereSession();
            // With read permission on everything, otherViews gets past the permission check and
            // fails as an unknown type with 400.
            everything.setPermissionDefinitions(List.of("lwlui.*.*.r"));
            sessionUtil.setSession(everything);
            assertEquals(400, status("/?t=otherViews"));
            assertEquals(200, status("/?t=individualViews&i=user"));

            // With no session at all the view and search endpoints answer 401.
            sessionUtil.setSession(null);
            assertEquals(401, status("/?t=individualViews"));
            assertEquals(401, status("/search?t=individualViews&i=machine"));
        } finally {
            // The session utility is shared by the whole context, so the configured session is
            // restored for the other tests.
            sessionUtil.setSession(configured);
        }
    }

    @Test
    public void findsTheProviderWhateverTheCaseOfTheType() throws Exception {
        JsonObject view = server.getJson("/?t=INDIVIDUALVIEWS&i=machine").getAsJsonObject();
        assertEquals("machine", view.get("id").getAsString());
        assertEquals(200, status("/?t=IndividualViews"));
    }
}
