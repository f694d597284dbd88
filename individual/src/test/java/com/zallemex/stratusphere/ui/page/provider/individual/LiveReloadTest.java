/*
 * Copies the shipped view data into a temporary folder, starts the web app pointed at that copy
 * with a 100 ms file monitor interval, and then changes a view's JSON, a card's JSON, the message
 * bundle and a card's SQL. After each change it polls the HTTP endpoints until the new value
 * appears, which shows the running context picks up every kind of edit.
 */
package com.zallemex.stratusphere.ui.page.provider.individual;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.liquidwarelabs.hashids.HashIdGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edits to a copy of the shipped data reach the running service without a restart.
 */
public class LiveReloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private WebAppServer server;

    @Before
    public void start() throws Exception {
        // The folder rule deletes the copy after each test, so edits never touch src/main.
        data = new File(folder.getRoot(), "individualViews");
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/individualViews"), data);
        // Replaces the shipped cpu.sql with a literal row before start, so the first header value
        // is a known 1 that the test later rewrites to 2.
        write("sql/cpu.sql", "select array[array['cpu', 'cpu', '[\"avg\"]', '[1]']] as headers");
        // Settings become system properties, so they must be given before the context starts.
        server = new WebAppServer(Map.of("individualViews.dataDir", data.getAbsolutePath(), "fileMonitor.intervalMs", "100"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(data, path), text, StandardCharsets.UTF_8);
    }

    private void replace(String path, String from, String to) throws Exception {
        String text = FileUtils.readFileToString(new File(data, path), StandardCharsets.UTF_8);
        write(path, text.replace(from, to));
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, then asserts once more so a
     * failure reports the last value seen; expected and actual are compared with equals, so their
     * boxed types must match.
     */
    private static void eventually(Object expected, Callable<Object> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.call());
    }

    private JsonObject machine() throws Exception {
        return server.getJson("/?t=individualViews&i=machine").getAsJsonObject();
    }

    private JsonObject cpuCard() throws Exception {
        return machine().getAsJsonArray("cards").get(0).getAsJsonObject();
    }

    @Test
    public void editsOfViewsCardsBundleAndSqlShowWithoutRestart() throws Exception {
        assertEquals("Machine", machine().get("title").getAsString());
        replace("views/machine.json", "\"title\": \"machine\"", "\"title\": \"Computer\"");
        eventually("Computer", () -> machine().get("title").getAsString());

        replace("cards/cpu.json", "mat:memory", "mat:speed");
        eventually("mat:speed", () -> cpuCard().get("icon").getAsString());

        replace("i18n/individualViews.properties", "ViewCard.cpu.title=CPU", "ViewCard.cpu.title=Processor");
        eventually("Processor", () -> cpuCard().get("title").getAsString());

        // The node id goes through the context's hash id generator because the data endpoint
        // answers 400 to ids not in that form; the span s=0 to e=3600000 is one hour.
        String data = "/data?t=individualViews&i=machine&d=cpu&s=0&e=3600000&n="
                + server.context().getBean(HashIdGenerator.class).encodeIds(1);
        Callable<Object> header = () -> server.getJson(data).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("headers").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject()
                .get("value").getAsDouble();
        assertEquals(1.0, header.call());
        // Overwrites the SQL while the server runs; once the change is picked up the header value
        // turns from 1.0 to 2.0.
        write("sql/cpu.sql", "select array[array['cpu', 'cpu', '[\"avg\"]', '[2]']] as headers");
        eventually(2.0, header);
    }
}
