/*
 * Builds the card data DAO by hand over the test database and a temporary SQL folder, writes each
 * card's SQL file just before asking for its data, and checks how selected rows become headers,
 * footers, charts and tables. Each card SQL selects literal arrays, so no tables need to be
 * loaded. The global options set 90 days of rollup retention, so the requested span length alone
 * decides whether the DAO works on raw or rollup data.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.common.eventbus.EventBus;
import com.liquidwarelabs.common.db.TemplateFactory;
import com.liquidwarelabs.common.db.TransactionFactory;
import com.liquidwarelabs.common.properties.PropertiesHolder;
import com.liquidwarelabs.stratusphere.model.globalopts.GlobalOpts;
import com.zallemex.stratusphere.ui.page.manager.UiPageRequest;
import com.zallemex.stratusphere.ui.page.provider.individual.Database;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataFilter;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ChartData;
import com.zallemex.stratusphere.ui.page.provider.individual.om.TitleValues;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard.AggregationFunction;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Aggregation, chart and table parsing and the no-data card of the card data DAO, on card SQL
 * that selects literal rows.
 */
public class JdbcViewCardDataDaoImplTest {
    /**
     * 2026-03-01T00:00:00Z in epoch milliseconds.
     */
    private static final long START = 1772323200000L;

    @Rule
    public TemporaryFolder sqlDir = new TemporaryFolder();

    private final JdbcViewCardDataDaoImpl dao = new JdbcViewCardDataDaoImpl();

    /**
     * Every setter runs before init, which sees the SQL folder and the shipped message bundle; the
     * properties holder is empty and the event bus is new, with nothing else on it.
     */
    @Before
    public void wire() {
        DataSource dataSource = Database.dataSource();
        TemplateFactory templateFactory = new TemplateFactory();
        templateFactory.setDataSource(dataSource);
        TransactionFactory transactionFactory = new TransactionFactory();
        transactionFactory.setDataSource(dataSource);
        dao.setTemplateFactory(templateFactory);
        dao.setTransactionFactory(transactionFactory);
        dao.setPropertiesHolder(new PropertiesHolder());
        dao.setEventBus(new EventBus());
        dao.setViewCardBaseSqlDir(sqlDir.getRoot().getAbsolutePath());
        dao.setResourceBundleBaseDir("src/main/webapp/WEB-INF/individualViews/i18n");
        dao.setResourceBundleName("individualViews");
        dao.init();
    }

    private List<ViewCard> data(ViewCard card, String sql, long spanMs) throws Exception {
        // The SQL file name is the card id, so every call overwrites the SQL of the card it asks
        // for.
        FileUtils.writeStringToFile(new File(sqlDir.getRoot(), card.getId() + ".sql"), sql, StandardCharsets.UTF_8);
        GlobalOpts globalOpts = new GlobalOpts();
        // With retention at 90 days a span of exactly two days stays raw and one millisecond
        // longer is treated as rollup, as the chart test shows.
        globalOpts.getDatabasePurgeParameters().setDailyRollupDataRetentionPeriodDays(90);
        UiPageRequest request = new UiPageRequest();
        request.setGlobalOpts(globalOpts);
        request.setLocale(Locale.ENGLISH);
        ViewCardDataFilter filter = new ViewCardDataFilter();
        filter.setStartEpochTimeMs(START);
        filter.setEndEpochTimeMs(START + spanMs);
        filter.setNodeId(1);
        filter.setRequest(request);
        return dao.getData(card, filter);
    }

    private static ViewCard card(String id) {
        ViewCard card = new ViewCard();
        card.setId(id);
        return card;
    }

    private static List<Serializable> values(List<TitleValues<Serializable>> titleValues) {
        return titleValues.get(0).getValues().stream().map(v -> v.getValue()).collect(Collectors.toList());
    }

    private static List<Serializable> ys(ChartData chart) {
        return chart.getData().stream().map(row -> row.get(1)).collect(Collectors.toList());
    }

    private static List<String> chartIds(ViewCard card) {
        return card.getCharts().stream().map(ChartData::getId).collect(Collectors.toList());
    }

    @Test
    public void aggregatesRowsIntoOneCardAndKeepsDetailsWhenAsked() throws Exception {
        String sql = "select * from (values"
                + " (array[array['h', 'h', '[\"a\",\"b\"]', '[2, 10]']], array[array['f', 'f', '[\"a\"]', '[1]']], array[array['c', '[[1000, 1], [2000, null]]']]),"
                + " (array[array['h', 'h', '[\"a\",\"b\"]', '[4, 20]']], array[array['f', 'f', '[\"a\"]', '[3]']], array[array['c', '[[1000, 3], [2000, 5]]']])"
                + ") as t(headers, footers, chart_data)";
        ViewCard card = card("agg");
        card.setHeaderAggregateFunctions(List.of(List.of(AggregationFunction.AVG, AggregationFunction.SUM)));
        card.setFooterAggregateFunctions(List.of(List.of(AggregationFunction.SUM)));
        card.setChartAggregateFunction(AggregationFunction.AVG);

        List<ViewCard> cards = data(card, sql, TimeUnit.HOURS.toMillis(2));
        assertEquals(1, cards.size());
        // Headers [2, 10] and [4, 20]: AVG of 2 and 4 is 3, SUM of 10 and 20 is 30; the footer SUM
        // of 1 and 3 is 4.
        assertEquals(List.of(3.0, 30.0), values(cards.get(0).getHeaders()));
        assertEquals(List.of(4.0), values(cards.get(0).getFooters()));
        // Chart AVG per x: at 1000 (1 + 3) / 2 = 2; at 2000 null and 5 give 5, so null values are
        // skipped.
        assertEquals(List.of(2.0, 5.0), ys(cards.get(0).getCharts().get(0)));

        // With details on, the aggregate card comes first and each source row follows as its own
        // card, in row order.
        card.setShowDetailsOnAggregation(true);
        card.setChartAggregateFunction(AggregationFunction.SUM);
        cards = data(card, sql, TimeUnit.HOURS.toMillis(2));
        assertEquals(3, cards.size());
        // SUM at 1000 is 1 + 3 = 4; at 2000 it is still 5.
        assertEquals(List.of(4.0, 5.0), ys(cards.get(0).getCharts().get(0)));
        assertEquals(List.of(2.0, 10.0), values(cards.get(1).getHeaders()));
        assertEquals(List.of(4.0, 20.0), values(cards.get(2).getHeaders()));
    }

    @Test
    public void dropsEmptyChartsAndAveragesOfPeaksOnRollup() throws Exception {
        String sql = "select array["
                + " array['allNull', '[[1000, null], [2000, null]]'],"
                + " array['avgPeakCpu', '[[1000, 9]]'],"
                + " array['avgCpu', '[[1000, 4]]']] as chart_data";

        ViewCard raw = data(card("charts"), sql, TimeUnit.DAYS.toMillis(2)).get(0);
        // allNull has no values and is dropped; avgCpu carries the Average legend from the bundle.
        assertEquals(List.of("avgPeakCpu", "avgCpu"), chartIds(raw));
        assertEquals("Average", raw.getCharts().get(1).getLegend());

        ViewCard rollup = data(card("charts"), sql, TimeUnit.DAYS.toMillis(2) + 1).get(0);
        // On rollup avgPeakCpu is dropped as well, leaving only avgCpu.
        assertEquals(List.of("avgCpu"), chartIds(rollup));
    }

    @Test
    public void parsesTablesByHeader() throws Exception {
        List<ViewCard> cards = data(card("table"), "select array["
                + " array['top', '[\"name\",\"cpu\"]', '[[\"teams\", 30], [\"outlook\", 12]]'],"
                + " array['none', '[\"name\"]', null]] as table_data", TimeUnit.HOURS.toMillis(1));

        assertEquals(1, cards.get(0).getTables().size());
        assertEquals("top", cards.get(0).getTables().get(0).getTitle());
        // Rows become maps keyed by the header names; the JSON number 30 comes back as 30.0.
        assertEquals("{name=teams, cpu=30.0}", cards.get(0).getTables().get(0).getRows().get(0).toString());

        // A row with fewer cells than the header makes the DAO throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> data(card("badTable"),
                "select array[array['top', '[\"name\",\"cpu\"]', '[[\"teams\"]]']] as table_data", TimeUnit.HOURS.toMillis(1)));
    }

    @Test
    public void aCardWithoutRowsSaysSo() throws Exception {
        // The query returns no rows at all.
        List<ViewCard> cards = data(card("empty"), "select null::text[] as headers where false", TimeUnit.HOURS.toMillis(1));

        assertEquals(1, cards.size());
        assertNull(cards.get(0).getCharts());
        // Still one card, with null charts and the bundle's English no-data text as its only
        // header value.
        assertEquals(List.of("No data for this period"), values(cards.get(0).getHeaders()));
    }
}
