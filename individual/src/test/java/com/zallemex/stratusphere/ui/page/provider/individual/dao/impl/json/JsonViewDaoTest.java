/*
 * Tests the JSON card and view DAOs against real files in temporary folders. Each test starts from
 * three stored card files and an overview service that knows one metric, all loaded by a card DAO
 * whose init() runs after every setter. One test has a view DAO read a page over that card DAO and
 * checks how page cards merge with stored ones. Another watches a single store file through a
 * polling FileMonitor, and the last checks which overview metrics the service replaces.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.liquidwarelabs.common.fam.FileMonitor;
import com.liquidwarelabs.stratusphere.api.overview.OverviewApiService;
import com.liquidwarelabs.stratusphere.api.overview.om.Metric;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewDescription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The card merge of the view DAO and the overview metric of the card DAO.
 */
public class JsonViewDaoTest {
    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so card and
     * view files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both DAOs in the first test share this bus; the file-store test uses a bus of its own
     * together with a monitor.
     */
    private final EventBus eventBus = new EventBus();
    private final JsonViewCardDaoImpl cardDao = new JsonViewCardDaoImpl();
    private final OverviewApiService overviewApiService = new OverviewApiService();
    private File cards;
    private File views;

    @Before
    public void folders() throws Exception {
        cards = folder.newFolder("cards");
        views = folder.newFolder("views");
        write(cards, "cpu", "{\"id\": \"cpu\", \"title\": \"cpu\", \"icon\": \"mat:memory\"}");
        // The ux card's metric has only a name, vdiUx, which matches the id the service is given
        // below; the disk card's metric has an id the service does not know.
        write(cards, "ux", "{\"id\": \"ux\", \"overviewMetric\": {\"name\": \"vdiUx\"}}");
        write(cards, "disk", "{\"id\": \"disk\", \"overviewMetric\": {\"id\": \"diskIo\", \"name\": \"disk\"}}");
        // The service holds this single metric under the id vdiUx.
        Metric metric = new Metric();
        metric.setId("vdiUx");
        metric.setName("UX score");
        overviewApiService.setMetrics(List.of(metric));

        // init() comes last, after the bus, the store directory and the service are set.
        cardDao.setEventBus(eventBus);
        cardDao.setDaoStoreDirectory(cards.getAbsolutePath());
        cardDao.setOverviewApiService(overviewApiService);
        cardDao.init();
    }

    private static void write(File dir, String name, String json) throws Exception {
        FileUtils.writeStringToFile(new File(dir, name + ".json"), json, StandardCharsets.UTF_8);
    }

    @Test
    public void mergesPageCardsOverStoredCards() throws Exception {
        // Four page cards: cpu overrides the title of a stored card, then a placeholder, a card
        // without an id, and a card whose id no stored card has.
        write(views, "machine", "{\"id\": \"machine\", \"viewCards\": ["
                + "{\"id\": \"cpu\", \"title\": \"processor\"},"
                + "{\"placeHolder\": true},"
                + "{\"title\": \"no id\"},"
                + "{\"id\": \"unknown\", \"title\": \"kept\"}]}");
        JsonViewDescriptionDaoImpl viewDao = new JsonViewDescriptionDaoImpl();
        viewDao.setEventBus(eventBus);
        viewDao.setDaoStoreDirectory(views.getAbsolutePath());
        viewDao.setCardDao(cardDao);
        viewDao.init();

        List<ViewCard> viewCards = viewDao.getById("machine", null).getViewCards();

        // The card without an id is dropped, so four page cards give three.
        assertEquals(3, viewCards.size());
        assertEquals("cpu", viewCards.get(0).getId());
        // The page's title wins, while the icon, which the page leaves out, comes from the stored
        // cpu card.
        assertEquals("processor", viewCards.get(0).getTitle());
        assertEquals("mat:memory", viewCards.get(0).getIcon());
        assertTrue(viewCards.get(1).getPlaceHolder());
        assertEquals("kept", viewCards.get(2).getTitle());
    }

    @Test
    public void aCardStoreFileNamedWithoutAFolderServesCardsAddedAfterStart() throws Exception {
        // A bare file name, resolved against the working directory; the finally block deletes it
        // again.
        File store = new File(getClass().getSimpleName() + "-cards.json");
        // The monitor shares fileDao's bus and is started before fileDao.init(). FileMonitor can
        // only take a watch request once its polling monitor is running.
        FileMonitor monitor = new FileMonitor();
        JsonViewCardDaoImpl fileDao = new JsonViewCardDaoImpl();
        try {
            FileUtils.writeStringToFile(store, "[{\"id\": \"cpu\"}]", StandardCharsets.UTF_8);
            EventBus fileBus = new EventBus();
            monitor.setEventBus(fileBus);
            // 50 ms polling keeps the wait below short.
            monitor.setPollingIntervalMs(50);
            monitor.init();
            fileDao.setEventBus(fileBus);
            fileDao.setDaoStoreFilename(store.getName());
            fileDao.init();
            assertNotNull(fileDao.getByMetric("cpu", null));

            // Rewriting the file adds a disk card, and only the monitor's change event can bring
            // it into the DAO that has already started.
            FileUtils.writeStringToFile(store, "[{\"id\": \"cpu\"}, {\"id\": \"disk\", \"icon\": \"mat:storage\"}]", StandardCharsets.UTF_8);
            // Waits at most 100 × 50 ms, about 5 s, for the card to appear; if it never does, the
            // next line fails.
            for (int i = 0; i < 100 && fileDao.getByMetric("disk", null) == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("mat:storage", fileDao.getByMetric("disk", null).getIcon());
        } finally {
            // Stops the polling and removes the file from the working directory even when an
            // assertion fails.
            monitor.destroy();
            store.delete();
        }
    }

    @Test
    public void replacesAnOverviewMetricThatTheServiceKnows() {
        // The service knows vdiUx, so the card's name-only metric is replaced by the service's
        // metric, with its id and name.
        Metric ux = cardDao.getByMetric("ux", null).getOverviewMetric();
        assertEquals("vdiUx", ux.getId());
        assertEquals("UX score", ux.getName());

        // The service does not know diskIo, so the card keeps its own metric unchanged.
        Metric disk = cardDao.getByMetric("disk", null).getOverviewMetric();
        assertEquals("diskIo", disk.getId());
        assertEquals("disk", disk.getName());

        ViewDescription view = new ViewDescription();
        view.setViewCards(List.of(cardDao.getByMetric("ux", null), cardDao.getByMetric("cpu", null)));
        // getCards() gives a card's overview metric in place of a card that has one, and the card
        // itself otherwise.
        assertEquals("UX score", ((Metric) view.getCards().get(0)).getName());
        assertEquals("cpu", ((ViewCard) view.getCards().get(1)).getId());
    }
}
