/*
 * Describes one UI card. It holds layout (width, title, icon and colour), content sections (header
 * and footer TitleValues lists, charts and tables) and settings kept out of JSON for placeholders,
 * unknown values and aggregation. All copying goes through setValues: clone copies every field
 * into a new card, while override copies only the fields the other card has set. The id is
 * explicit, derived from the deprecated metric, or random for placeholders. That id scopes every
 * resource key when overrideI18NValues localizes the card and cascades into its headers, footers,
 * charts and overview metric.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.zallemex.stratusphere.ui.page.manager.UiPageData;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;
import com.liquidwarelabs.objectbase.I18NOverrideable;
import com.liquidwarelabs.objectbase.Overridable;
import com.liquidwarelabs.stratusphere.api.overview.om.Metric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class ViewCard extends AbstractI18NOverrideable implements Serializable, Cloneable, Overridable<ViewCard>, UiPageData, I18NOverrideable {
    public static final String PLACEHOLDER_ID = "placeholder";
    public static final String CUSTOM_ICON_PREFIX = "custom:";
    private static final String MATERIAL_ICON_PREFIX = "mat:";

    public enum AggregationFunction {
        SUM, AVG
    }

    @Deprecated
    private ViewMetric metric;
    /**
     * Starts at 1 for cards built with the no-arg constructor, but clone copies the source width,
     * null included.
     */
    private Short width = 1;
    private String title;
    private String icon;
    private String iconColor;
    private String id;
    private String nextPageId;

    private List<TitleValues<Serializable>> headers;

    private List<TitleValues<Serializable>> footers;

    private List<ChartData> charts;

    private List<TableData> tables;

    private Metric overviewMetric;

    /**
     * When true, getId and getTitle ignore the stored id and title and return placeholder values
     * instead.
     */
    @JsonIgnore
    private Boolean placeHolder;

    @JsonIgnore
    private String unknownValueText;

    @JsonIgnore
    private List<List<AggregationFunction>> headerAggregateFunctions;

    @JsonIgnore
    private List<List<AggregationFunction>> footerAggregateFunctions;

    @JsonIgnore
    private AggregationFunction chartAggregateFunction;

    @JsonIgnore
    private Boolean showDetailsOnAggregation;

    public Boolean getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(Boolean placeHolder) {
        this.placeHolder = placeHolder;
    }

    public Boolean getShowDetailsOnAggregation() {
        return showDetailsOnAggregation;
    }

    public void setShowDetailsOnAggregation(Boolean showDetailsOnAggregation) {
        this.showDetailsOnAggregation = showDetailsOnAggregation;
    }

    public List<List<AggregationFunction>> getHeaderAggregateFunctions() {
        return headerAggregateFunctions;
    }

    public void setHeaderAggregateFunctions(List<List<AggregationFunction>> headerAggregateFunctions) {
        this.headerAggregateFunctions = headerAggregateFunctions;
    }

    public List<List<AggregationFunction>> getFooterAggregateFunctions() {
        return footerAggregateFunctions;
    }

    public void setFooterAggregateFunctions(List<List<AggregationFunction>> footerAggregateFunctions) {
        this.footerAggregateFunctions = footerAggregateFunctions;
    }

    public AggregationFunction getChartAggregateFunction() {
        return chartAggregateFunction;
    }

    public void setChartAggregateFunction(AggregationFunction chartAggregateFunction) {
        this.chartAggregateFunction = chartAggregateFunction;
    }

    public List<ChartData> getCharts() {
        return charts;
    }

    public void setCharts(List<ChartData> charts) {
        this.charts = charts;
    }

    public String getId() {
        // A placeholder gets a new random five-letter suffix on every call, so code that needs one
        // stable id must read it once, as overrideI18NValues does.
        if (getPlaceHolder() != null && getPlaceHolder()) {
            return PLACEHOLDER_ID + "_" + RandomStringUtils.randomAlphabetic(5);
        } else if (StringUtils.isNotEmpty(id)) {
            return id;
        } else if (getMetric() != null && getMetric().getType() != null && getMetric().getView() != null) {
            // With no explicit id, one is derived from the metric, for example type CPU and view
            // SUMMARY give "cpu_summary".
            return getMetric().getType().toString().toLowerCase() + "_" + getMetric().getView().toString().toLowerCase();
        }
        return null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * For example "home" is stored as "mat:home", while "custom:logo", "mat:home", null and empty
     * are stored unchanged, so copying an already prefixed icon through setValues does not prefix
     * it twice.
     */
    public void setIcon(String icon) {
        /*
            Treat icon as material, unless it already has the "mat:" or "custom:" prefix
         */
        if (StringUtils.isNotEmpty(icon) && !icon.startsWith(MATERIAL_ICON_PREFIX) && !icon.startsWith(CUSTOM_ICON_PREFIX)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Updating icon " + icon + " as material");
            }

            this.icon = MATERIAL_ICON_PREFIX + icon;
        } else {
            this.icon = icon;
        }
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    @Deprecated
    public ViewMetric getMetric() {
        return metric;
    }

    @Deprecated
    public void setMetric(ViewMetric metric) {
        this.metric = metric;
    }

    public Short getWidth() {
        return width;
    }

    public void setWidth(Short width) {
        this.width = width;
    }

    @Override
    public void override(ViewCard o) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Overriding values of {} from {}", this, o);
        }
        setValues(o, false);
    }

    public String getTitle() {
        // A placeholder always reports "placeholder", so localization uses the key suffix
        // "title.placeholder", and a title set there stays hidden while the flag is true.
        return getPlaceHolder() != null && getPlaceHolder() ? PLACEHOLDER_ID : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<TitleValues<Serializable>> getHeaders() {
        return headers;
    }

    public void setHeaders(List<TitleValues<Serializable>> headers) {
        this.headers = headers;
    }

    public List<TitleValues<Serializable>> getFooters() {
        return footers;
    }

    public void setFooters(List<TitleValues<Serializable>> footers) {
        this.footers = footers;
    }

    public List<TableData> getTables() {
        return tables;
    }

    public void setTables(List<TableData> tables) {
        this.tables = tables;
    }

    /**
     * overwriteAll true copies every field, nulls included, and is used by clone on a fresh card;
     * false copies only non-null fields and is used by override.
     */
    private void setValues(ViewCard card, boolean overwriteAll) {
        // Values are read through the getters, so a placeholder source passes on its random id and
        // the title "placeholder". A source without an id passes on the id derived from its
        // metric.
        if (card.getId() != null || overwriteAll) {
            setId(card.getId());
        }
        if (card.getMetric() != null || overwriteAll) {
            // Both metrics are copied with clone, and headers, footers, charts and tables through
            // copy constructors, so the new lists are not shared with the source card.
            setMetric(card.getMetric() != null ? card.getMetric().clone() : null);
        }
        // New cards start with width 1, so an override card built with the no-arg constructor sets
        // width to 1 unless its width was set to null.
        if (card.getWidth() != null || overwriteAll) {
            setWidth(card.getWidth());
        }
        if (card.getTitle() != null || overwriteAll) {
            setTitle(card.getTitle());
        }
        if (card.getIcon() != null || overwriteAll) {
            setIcon(card.getIcon());
        }
        if (card.getIconColor() != null || overwriteAll) {
            setIconColor(card.getIconColor());
        }
        if (card.getHeaders() != null || overwriteAll) {
            setHeaders(card.getHeaders() != null ? card.getHeaders().stream().map(TitleValues::new).collect(Collectors.toList()) : null);
        }
        if (card.getFooters() != null || overwriteAll) {
            setFooters(card.getFooters() != null ? card.getFooters().stream().map(TitleValues::new).collect(Collectors.toList()) : null);
        }
        if (card.getCharts() != null || overwriteAll) {
            setCharts(card.getCharts() != null ? card.getCharts().stream().map(ChartData::new).collect(Collectors.toList()) : null);
        }
        if (card.getUnknownValueText() != null || overwriteAll) {
            setUnknownValueText(card.getUnknownValueText());
        }
        if (card.getTables() != null || overwriteAll) {
            setTables(card.getTables() != null ? card.getTables().stream().map(TableData::new).collect(Collectors.toList()) : null);
        }
        if (card.getHeaderAggregateFunctions() != null || overwriteAll) {
            // The ArrayList copy covers only the outer list; the inner lists of aggregation
            // functions stay shared with the source card.
            setHeaderAggregateFunctions(card.getHeaderAggregateFunctions() != null ? new ArrayList<>(card.getHeaderAggregateFunctions()) : null);
        }
        if (card.getFooterAggregateFunctions() != null || overwriteAll) {
            setFooterAggregateFunctions(card.getFooterAggregateFunctions() != null ? new ArrayList<>(card.getFooterAggregateFunctions()) : null);
        }
        if (card.getChartAggregateFunction() != null) {
            setChartAggregateFunction(card.getChartAggregateFunction());
        }
        if (card.getOverviewMetric() != null || overwriteAll) {
            setOverviewMetric(card.getOverviewMetric() != null ? card.getOverviewMetric().clone() : null);
        }
        if (card.getPlaceHolder() != null || overwriteAll) {
            setPlaceHolder(card.getPlaceHolder());
        }
        if (card.getShowDetailsOnAggregation() != null || overwriteAll) {
            setShowDetailsOnAggregation(card.getShowDetailsOnAggregation());
        }
        if (card.getNextPageId() != null || overwriteAll) {
            setNextPageId(card.getNextPageId());
        }
    }

    public Metric getOverviewMetric() {
        return overviewMetric;
    }

    public void setOverviewMetric(Metric overviewMetric) {
        this.overviewMetric = overviewMetric;
    }

    public String getUnknownValueText() {
        return unknownValueText;
    }

    public void setUnknownValueText(String unknownValueText) {
        this.unknownValueText = unknownValueText;
    }

    public ViewCard clone() {
        ViewCard newCard = new ViewCard();
        newCard.setValues(this, true);
        return newCard;
    }

    @Override
    public String toString() {
        return "ViewCard{" +
                "metric=" + metric +
                ", id=" + id +
                ", width=" + width +
                ", title='" + title + '\'' +
                ", nextPageId='" + nextPageId + '\'' +
                ", icon='" + icon + '\'' +
                ", iconColor='" + iconColor + '\'' +
                ", headers=" + headers +
                ", footers=" + footers +
                ", tables=" + tables +
                ", charts=" + charts +
                ", overviewMetric=" + overviewMetric +
                ", unknownValueText=" + unknownValueText +
                ", placeHolder=" + placeHolder +
                ", headerAggregateFunctions=" + headerAggregateFunctions +
                ", footerAggregateFunctions=" + footerAggregateFunctions +
                ", chartAggregateFunction=" + chartAggregateFunction +
                ", showDetailsOnAggregation=" + showDetailsOnAggregation +
                '}';
    }

    @JsonIgnore
    public boolean isEmpty() {
        // Only the four content collections count, and null counts as empty: a card with a title,
        // icon or metric but none of them is empty.
        return CollectionUtils.isEmpty(getHeaders()) &&
                CollectionUtils.isEmpty(getFooters()) &&
                CollectionUtils.isEmpty(getCharts()) &&
                CollectionUtils.isEmpty(getTables());
    }

    @Override
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
        // Computed once, so a placeholder card uses one random id for all keys in this pass.
        final String cardIdPrefix = "ViewCard." + getId();

        // For keyPrefix "overview" and id "cpu_summary" the prefixes are
        // "overview.ViewCard.cpu_summary", "overview", "ViewCard.cpu_summary" and "common"; with a
        // null keyPrefix only the last two remain.
        List<String> prefixes = Lists.newArrayList(keyPrefix != null ? keyPrefix + "." + cardIdPrefix : null,
                keyPrefix,
                cardIdPrefix,
                "common")
                .stream()
                .filter(p -> StringUtils.isNotEmpty(p))
                .collect(Collectors.toList());
        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting I18N values, using prefixes of {}", prefixes);
        }

        setTitle(StringUtils.trimToNull(searchKeys(bundle,
                super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getTitle()) ? "title." + getTitle() : null, "title")),
                getTitle())));

        // Looked up only when no icon is set, so an explicit icon wins over the bundle; a found
        // name still goes through setIcon and gains "mat:" when it has neither prefix.
        if (getIcon() == null) {
            setIcon(StringUtils.trimToNull(searchKeys(bundle,
                    super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getIcon()) ? "icon." + getIcon() : null, "icon")),
                    getIcon())));
        }

        setIconColor(StringUtils.trimToNull(searchKeys(bundle,
                super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getIconColor()) ? "iconColor." + getIconColor() : null, "iconColor")),
                getIconColor())));

        if (getHeaders() != null) {
            // Header and footer objects are changed in place under the card prefix, not keyPrefix;
            // a header with id "load" on card "cpu_summary" gets
            // "ViewCard.cpu_summary.header.load" as its own prefix.
            getHeaders().stream().forEach(tv -> tv.overrideI18NValues(cardIdPrefix + ".header", bundle));
        }
        if (getFooters() != null) {
            getFooters().stream().forEach(tv -> tv.overrideI18NValues(cardIdPrefix + ".footer", bundle));
        }
        if (getCharts() != null) {
            getCharts().stream().forEach(tv -> tv.overrideI18NValues(cardIdPrefix + ".chart", bundle));
        }
        if (getOverviewMetric() != null) {
            // The overview metric receives the card prefix itself, without a section suffix.
            getOverviewMetric().overrideI18NValues(cardIdPrefix, bundle);
        }
    }

    public String getNextPageId() {
        return nextPageId;
    }

    public void setNextPageId(String nextPageId) {
        this.nextPageId = nextPageId;
    }
}
