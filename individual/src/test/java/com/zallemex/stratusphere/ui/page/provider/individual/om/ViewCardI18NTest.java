/*
 * Tests how ViewCard.overrideI18NValues replaces a card's texts, units, and number and date
 * formats with those of a resource bundle, reaching into its headers, their values and its charts.
 * Most tests use the root "om" bundle from the test classpath. The last hands a German bundle with
 * a single key straight to a chart.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class ViewCardI18NTest {
    /**
     * Locale.ROOT picks the base bundle, so results do not depend on the machine's default locale.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("om", Locale.ROOT);

    /**
     * Builds a card with id cpu, which the om bundle has keys for; a null chart leaves the chart
     * list null rather than empty.
     */
    private static ViewCard card(String title, TitleValues<Serializable> header, ChartData chart) {
        ViewCard card = new ViewCard();
        card.setId("cpu");
        card.setTitle(title);
        card.setHeaders(Lists.newArrayList(header));
        card.setCharts(chart != null ? Lists.newArrayList(chart) : null);
        return card;
    }

    private static TitleValues<Serializable> header(String id, String unit, ValueUnit<Serializable> value) {
        TitleValues<Serializable> header = new TitleValues<>();
        header.setId(id);
        header.setTitle(id);
        header.setUnit(unit);
        header.setValues(Lists.newArrayList(value));
        return header;
    }

    /**
     * The value starts with a null unit, so any unit seen afterwards came from the bundle.
     */
    private static ValueUnit<Serializable> value(String id, Serializable value) {
        ValueUnit<Serializable> vu = new ValueUnit<>(value, null);
        vu.setId(id);
        return vu;
    }

    @Test
    public void localisesTitlesUnitsAndValueFormat() {
        ViewCard card = card("cpu", header("usage", "pct", value("avg", 42.26)), null);

        card.overrideI18NValues(null, bundle);

        TitleValues<Serializable> header = card.getHeaders().get(0);
        assertEquals("Processor", card.getTitle());
        assertEquals("CPU usage", header.getTitle());
        assertEquals("percent", header.getUnit());
        // The header never had a divider; the bundle supplies "/".
        assertEquals("/", header.getDivider());
        // 42.26 comes back as the number 42.3, rounded by the bundle's value format, and not as
        // text.
        assertEquals(42.3, header.getValues().get(0).getValue());
        assertEquals("GHz", header.getValues().get(0).getUnit());
    }

    @Test
    public void keepsWhatTheBundleDoesNotName() {
        ViewCard card = card("memory", header("free", "mb", value("min", "low")), null);
        // With id memory and names the bundle lacks, no key matches and every text stays as set.
        card.setId("memory");

        card.overrideI18NValues(null, bundle);

        TitleValues<Serializable> header = card.getHeaders().get(0);
        assertEquals("memory", card.getTitle());
        assertEquals("free", header.getTitle());
        assertEquals("mb", header.getUnit());
        // The string value low is left as it is, and the null unit stays null.
        assertEquals("low", header.getValues().get(0).getValue());
        assertNull(header.getValues().get(0).getUnit());
    }

    @Test
    public void formatsChartDatesByTruncUnitAndNumbers() {
        // Each row pairs an epoch-millisecond time with a number; the second row's number is null.
        ChartData chart = new ChartData("load", Lists.newArrayList(
                Lists.<Serializable>newArrayList(1767355200000L, 1.234),
                Lists.<Serializable>newArrayList(1767441600000L, null)));
        // The unit days makes the times below come out as day-only strings.
        chart.setDateTruncUnit("days");

        card("cpu", header("usage", null, value("avg", 1.0)), chart).overrideI18NValues(null, bundle);

        assertEquals("Load", chart.getLegend());
        // Each time becomes a day string, 1.234 is rounded to 1.23, and the null value stays null.
        assertEquals(Lists.newArrayList("2026-01-02", 1.23), chart.getData().get(0));
        assertEquals(Lists.newArrayList("2026-01-03", null), chart.getData().get(1));
    }

    @Test
    public void formatsChartNumbersInALocaleWithDecimalCommas() {
        // A bundle with only the number format key that reports the German locale, where %.2f
        // writes a decimal comma.
        ResourceBundle german = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"ChartData.numFormat", "%.2f"}};
            }

            @Override
            public Locale getLocale() {
                return Locale.GERMAN;
            }
        };
        ChartData chart = new ChartData("load", Lists.<List<Serializable>>newArrayList(Lists.<Serializable>newArrayList(1767355200000L, 1.234)));

        // The chart is localised on its own, with no card around it.
        chart.overrideI18NValues(null, german);

        // The value must still come back as the number 1.23, so the comma in the formatted text
        // does not break the conversion.
        assertEquals(1.23, chart.getData().get(0).get(1));
    }
}
