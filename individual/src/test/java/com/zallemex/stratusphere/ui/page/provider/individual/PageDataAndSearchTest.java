/*
 * Loads a small fixed data set into the shipped schema, starts the full web app once for the
 * class, and checks the data and search endpoints against numbers that can be traced back to the
 * inserted rows. Node 1 (desk-01) holds most of the rows; node 2 (lab-02) and the rows dated in
 * February exist to be left out, or read only by the long span test.
 */
package com.zallemex.stratusphere.ui.page.provider.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.liquidwarelabs.hashids.HashIdGenerator;
import com.liquidwarelabs.stratusphere.dao.globalopts.GlobalOptsDao;
import com.liquidwarelabs.stratusphere.model.globalopts.DatabasePurgeParameters;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page data and search over HTTP, through the shipped context and card SQL, on the shipped schema.
 */
public class PageDataAndSearchTest {
    /**
     * Six hours on the first of March; the February rows fall outside it.
     */
    private static final String SPAN = "&s=" + ms("2026-03-01T00:00:00Z") + "&e=" + ms("2026-03-01T06:00:00Z");
    private static WebAppServer server;
    private static String desk;

    @BeforeClass
    public static void start() throws Exception {
        // summaryreports rows in the span are two for node 1 (01:30 and 02:30) and one for node 2
        // (03:30); alice (10) is on both node 1 rows, bob (11) on the 02:30 row and on node 2's.
        Database.load(
                "insert into tnt_config.domain values (1, 'CORP', null)",
                "insert into tnt_config.virtualmanagementsystem values (1, 'vcenter', null)",
                "insert into tnt_config.policynode values (1, 'desk-01', 'CN=desk-01', 1, 1, null), (2, 'lab-02', null, null, null, null)",
                "insert into tnt_config.node values (1, 2), (2, 1)",
                "insert into tnt_config.policyidentity values (10, 'alice', 'CN=alice', 1, null), (11, 'bob', null, null, null)",
                "insert into tnt_audit.summaryreports values"
                        + " (1, null, '2026-03-01 01:30Z', '{10}', 2.9, 20, 50),"
                        + " (1, null, '2026-03-01 02:30Z', '{10,11}', 2.0, 40, 90),"
                        + " (2, null, '2026-03-01 03:30Z', '{11}', 1.0, 10, 30),"
                        + " (1, null, '2026-02-02 12:00Z', '{10}', 2.0, 10, 20)",
                "insert into tnt_audit.summaryreports_da values (1, null, '2026-02-02 00:00Z', '{10}', 2.0, 70, 95)",
                "insert into tnt_audit.diskreports values (1, '2026-03-01 01:30Z', 'C:', 100, 500), (1, '2026-03-01 02:30Z', 'D:', 300, 1000)",
                "insert into tnt_audit.processreports values"
                        + " (1, 10, '2026-03-01 01:30Z', 'outlook', 12, 300), (1, 11, '2026-03-01 02:30Z', 'teams', 30, 700),"
                        + " (1, null, '2026-03-01 03:30Z', 'svchost', 5, 100)");
        // Started only after the data is loaded, with no extra settings, so the shipped defaults
        // apply.
        server = new WebAppServer(Collections.emptyMap());
        // The hashed form of node 1, used as n and as the expected machine id in search results.
        desk = server.context().getBean(HashIdGenerator.class).encodeIds(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static long ms(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    private static JsonArray data(String query) throws Exception {
        return server.getJson("/data?t=individualViews" + query).getAsJsonArray();
    }

    /**
     * Reads the value list of the first header or footer group of a card.
     */
    private static List<JsonElement> values(JsonObject card, String titleValues) {
        List<JsonElement> values = new ArrayList<>();
        card.getAsJsonArray(titleValues).get(0).getAsJsonObject().getAsJsonArray("values")
                .forEach(v -> values.add(v.getAsJsonObject().get("value")));
        return values;
    }

    private static JsonArray tableRows(JsonElement card) {
        return card.getAsJsonObject().getAsJsonArray("tables").get(0).getAsJsonObject().getAsJsonArray("rows");
    }

    private static List<String> ids(JsonArray cards) {
        List<String> ids = new ArrayList<>();
        cards.forEach(c -> ids.add(c.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    @Test
    public void fillsTheCardsOfAViewFromTheirSql() throws Exception {
        JsonArray cards = data("&i=machine" + SPAN + "&n=" + desk);
        // disks appears three times: the first card holds the totals and the next two each hold
        // one disk, told apart by their footers.
        assertEquals(List.of("cpu", "disks", "disks", "disks", "processes"), ids(cards));

        JsonObject cpu = cards.get(0).getAsJsonObject();
        assertEquals("Usage", cpu.getAsJsonArray("headers").get(0).getAsJsonObject().get("title").getAsString());
        // 30.0 is the mean of desk's 20 and 40 in the span; lab-02's 10 at 03:30 is left out
        // because n selects desk.
        assertEquals("[30.0, 90.0]", values(cpu, "headers").toString());
        JsonObject chart = cpu.getAsJsonArray("charts").get(0).getAsJsonObject();
        assertEquals("Average", chart.get("legend").getAsString());
        JsonArray rows = chart.getAsJsonArray("data");
        // Seven HH:mm points cover the six hours, and only two carry measurements; the rest are
        // null.
        assertEquals(7, rows.size());
        List<Double> measured = new ArrayList<>();
        rows.forEach(r -> {
            assertTrue(r.getAsJsonArray().get(0).getAsString().matches("\\d\\d:\\d\\d"));
            if (!r.getAsJsonArray().get(1).isJsonNull()) {
                measured.add(r.getAsJsonArray().get(1).getAsDouble());
            }
        });
        assertEquals(List.of(20.0, 40.0), measured);

        // Disk totals: 100 + 300 = 400 and 500 + 1000 = 1500.
        assertEquals("[400.0, 1500.0]", values(cards.get(1).getAsJsonObject(), "headers").toString());
        assertEquals("[\"C:\"]", values(cards.get(2).getAsJsonObject(), "footers").toString());
        assertEquals("[\"D:\"]", values(cards.get(3).getAsJsonObject(), "footers").toString());

        JsonArray tableRows = tableRows(cards.get(4));
        // teams comes first, and with 30 it has the highest cpu of the rows.
        assertEquals("{\"process\":\"teams\",\"cpu\":30.0,\"memory\":700.0}", tableRows.get(0).toString());
        assertEquals(2, tableRows.size());
        // sr=true adds a third row; the only process row with no user is svchost.
        assertEquals(3, tableRows(data("&i=machine" + SPAN + "&n=" + desk + "&d=processes&sr=true").get(0)).size());
    }

    /**
     * Calls the provider directly with a request built from a CXF message query string and no d
     * parameter, expecting the same card list as the HTTP call.
     */
    @Test
    public void fillsEveryCardWhenTheProviderIsAskedForNoneByName() throws Exception {
        Message message = new MessageImpl();
        message.put(Message.QUERY_STRING, "t=individualViews&i=machine" + SPAN + "&n=" + desk);
        UiPageRequest request = new UiPageRequest();
        request.setUriInfo(new UriInfoImpl(message));
        // The request also needs the global options, which the provider reads alongside the query.
        request.setGlobalOpts(server.context().getBean(GlobalOptsDao.class).get().get());

        List<ViewCard> cards = server.context().getBean(IndividualViewsUiPageProvider.class).getPageData("machine", request);
        assertEquals(List.of("cpu", "disks", "disks", "disks", "processes"), cards.stream().map(ViewCard::getId).collect(Collectors.toList()));
    }

    @Test
    public void picksCardsAndUser() throws Exception {
        String alice = server.context().getBean(HashIdGenerator.class).encodeIds(10);
        // d lists several cards joined by dots; u picks alice, id 10, in hashed form.
        JsonArray cards = data("&i=user" + SPAN + "&n=" + desk + "&u=" + alice + "&d=ux.processes");

        assertEquals(List.of("ux", "processes"), ids(cards));
        assertEquals("custom:fair", cards.get(0).getAsJsonObject().get("icon").getAsString());
        // alice's two desk rows in the span have scores 2.9 and 2.0, mean 2.45, which gets the
        // fair icon.
        assertEquals("[2.45]", values(cards.get(0).getAsJsonObject(), "headers").toString());
        // Only outlook belongs to alice; teams is bob's and svchost has no user.
        assertEquals(1, tableRows(cards.get(1)).size());

        assertEquals(List.of("cpu"), ids(data("&i=machine" + SPAN + "&n=" + desk + "&d=cpu")));
    }

    @Test
    public void refusesMissingOrBadParameters() throws Exception {
        // In order: no node, a node id that is not a hash, no start, a user id that is not a hash,
        // and a card the machine view lacks.
        assertEquals(400, server.get("/data?t=individualViews&i=machine" + SPAN).statusCode());
        assertEquals(400, server.get("/data?t=individualViews&i=machine" + SPAN + "&n=notAHash").statusCode());
        assertEquals(400, server.get("/data?t=individualViews&i=machine&e=1&n=" + desk).statusCode());
        assertEquals(400, server.get("/data?t=individualViews&i=machine" + SPAN + "&n=" + desk + "&u=x").statusCode());
        assertEquals(400, server.get("/data?t=individualViews&i=machine" + SPAN + "&n=" + desk + "&d=ux").statusCode());
    }

    @Test
    public void longSpansReadTheRollupTablesWhenRetentionIsOn() throws Exception {
        // Four days in February; the only rows are desk's raw row at 12:00 on the 2nd and its
        // rollup row.
        String longSpan = "&i=machine&d=cpu&s=" + ms("2026-02-01T00:00:00Z") + "&e=" + ms("2026-02-05T00:00:00Z") + "&n=" + desk;
        JsonObject rollup = data(longSpan).get(0).getAsJsonObject();
        // With the default retention the span reads summaryreports_da (70, 95) and gives one chart
        // with five points.
        assertEquals("[70.0, 95.0]", values(rollup, "headers").toString());
        JsonArray charts = rollup.getAsJsonArray("charts");
        assertEquals(1, charts.size());
        assertEquals(5, charts.get(0).getAsJsonObject().getAsJsonArray("data").size());

        // The options object from the bean is the one the DAO reads, so changing it changes later
        // requests, and finally puts the old value back for the other tests.
        DatabasePurgeParameters purge = server.context().getBean(GlobalOptsDao.class).get().get().getDatabasePurgeParameters();
        int retention = purge.getDailyRollupDataRetentionPeriodDays();
        try {
            purge.setDailyRollupDataRetentionPeriodDays(0);
            JsonObject raw = data(longSpan).get(0).getAsJsonObject();
            // With retention 0 the raw row is read instead (10, 20) and two charts are built.
            assertEquals("[10.0, 20.0]", values(raw, "headers").toString());
            assertEquals(2, raw.getAsJsonArray("charts").size());
        } finally {
            purge.setDailyRollupDataRetentionPeriodDays(retention);
        }
    }

    @Test
    public void searchesMachinesAndUsers() throws Exception {
        // m=desk matches desk-01, used by alice and bob at 02:30, hence two records; sorting by
        // user_name ascending puts alice first.
        JsonObject page = server.getJson("/search?t=individualViews&i=machine" + SPAN + "&m=desk&sc=user_name&so=asc").getAsJsonObject();
        assertEquals(2, page.get("totalRecordCount").getAsInt());
        JsonObject first = page.getAsJsonArray("results").get(0).getAsJsonObject();
        JsonObject machine = first.getAsJsonObject("machine");
        assertEquals(desk, machine.get("id").getAsString());
        assertEquals("desk-01", machine.get("name").getAsString());
        assertEquals("CORP", machine.getAsJsonObject("domain").get("name").getAsString());
        assertEquals("vcenter", machine.getAsJsonObject("owner").get("name").getAsString());
        assertEquals("VMWARE", machine.get("vmType").getAsString());
        assertEquals("alice", first.getAsJsonObject("user").get("name").getAsString());
        // alice's mean on desk, 2.45, rated FAIR; her last row in the span is at 02:30.
        assertEquals(2.45, first.get("averageUxScore").getAsDouble(), 1e-6);
        assertEquals("FAIR", first.get("averageUxRating").getAsString());
        assertEquals(ms("2026-03-01T02:30:00Z"), first.get("lastActiveDate").getAsLong());

        // Upper case DESK still matches; sorted descending bob comes first, and offset 1 with
        // limit 1 leaves only alice, while the total still counts both.
        JsonObject paged = server.getJson("/search?t=individualViews&i=machine" + SPAN + "&m=DESK&sc=user_name&so=desc&l=1&o=1").getAsJsonObject();
        assertEquals(2, paged.get("totalRecordCount").getAsInt());
        assertEquals(1, paged.getAsJsonArray("results").size());
        assertEquals("alice", paged.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("user").get("name").getAsString());

        // bob matches through his user name on lab-02 and desk-01; descending by machine name puts
        // lab-02 first.
        JsonObject bob = server.getJson("/search?t=individualViews&i=machine" + SPAN + "&m=bob&sc=machine_name&so=desc").getAsJsonObject();
        assertEquals("lab-02", bob.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("machine").get("name").getAsString());
        assertEquals(2, bob.get("totalRecordCount").getAsInt());
    }

    @Test
    public void refusesSearchesForOneMachineOrUserOrOtherColumns() throws Exception {
        // Search refuses a fixed node or user, a sort column outside the allowed ones, and an
        // order other than asc or desc.
        assertEquals(400, server.get("/search?t=individualViews&i=machine" + SPAN + "&n=" + desk).statusCode());
        assertEquals(400, server.get("/search?t=individualViews&i=machine" + SPAN + "&u=" + desk).statusCode());
        assertEquals(400, server.get("/search?t=individualViews&i=machine" + SPAN + "&sc=name").statusCode());
        assertEquals(400, server.get("/search?t=individualViews&i=machine" + SPAN + "&so=up").statusCode());
    }
}
