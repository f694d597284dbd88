/*
 * Loads a per-card SQL file, runs it against the database with date, node, user and time-zone
 * parameters, and turns each result row into a clone of the requested ViewCard filled with
 * headers, footers, charts, tables and an icon. getData drives the flow. It picks a time bucket
 * from the query span, optionally splices a time-series join and a rollup rewrite into the SQL,
 * then hands each row's columns to the parse methods. When the card defines aggregate functions,
 * aggregateCards folds the row cards into one summary card through aggregateTitleValues and
 * aggregateCharts. SQL text is cached per file path, and the entry is dropped when a file event
 * reports the file changed. Every returned card passes through initI18NValues last.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallemex.stratusphere.ui.page.manager.UiPageException;
import com.zallemex.stratusphere.ui.page.manager.common.dao.impl.AbstractI18NDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataFilter;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ChartData;
import com.zallemex.stratusphere.ui.page.provider.individual.om.TableData;
import com.zallemex.stratusphere.ui.page.provider.individual.om.TitleValues;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ValueUnit;
import com.zallemex.stratusphere.ui.page.provider.individual.om.ViewCard;
import com.liquidwarelabs.common.db.ConnectionType;
import com.liquidwarelabs.common.db.TemplateFactory;
import com.liquidwarelabs.common.db.TransactionFactory;
import com.liquidwarelabs.common.fam.FileEvent;
import com.liquidwarelabs.common.fam.MonitorFileEvent;
import com.liquidwarelabs.common.properties.PropertiesHolder;
import com.liquidwarelabs.stratusphere.dao.impl.jdbc.JdbcQueryUtils;
import com.liquidwarelabs.stratusphere.model.globalopts.GlobalOpts;

import java.io.File;
import java.io.Serializable;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Dynamic card data DAO Impl
 */
public class JdbcViewCardDataDaoImpl extends AbstractI18NDao<ViewCard> implements ViewCardDataDao {

    /**
     * Running aggregate for one X position of a chart. count and number both stay null until the
     * first non-null Y arrives, so an X seen only with null Y values ends up as a point with a
     * null value.
     */
    private class NumberWithCount
    {
        Integer count;
        private Double number;
    }

    private static final String DEFAULT_UNKNOWN_VALUE_TEXT = "n/a";
    /**
     * Parameter names bound in getData. Card SQL files and EXPAND_SERIES_JOIN_SQL refer to them as
     * :start_date, :end_date, :date_trunc_unit and :local_timezone.
     */
    public static final String START_DATE_PARAMETER_NAME = "start_date";
    public static final String END_DATE_PARAMETER_NAME = "end_date";
    public static final String DATE_TRUNC_UNIT_PARAMETER_NAME = "date_trunc_unit";
    public static final String LOCAL_TIMEZONE_PARAMETER_NAME = "local_timezone";
    /**
     * Right outer join against a generated series of period starts, stepping one date_trunc_unit
     * from the truncated start to the truncated end in the local time zone, so every period
     * appears even when the inner query has no row for it. The card SQL must alias its inner query
     * as iq and expose a period column for the join condition to resolve. Example: unit DAYS,
     * starting at 10:00 on one day and ending at 10:00 three days later, gives four daily points,
     * since both ends are truncated and the series includes its end.
     */
    private static final String EXPAND_SERIES_JOIN_SQL =
            "right outer join (\n" +
                    "\t    select generate_series(\n" +
                    "                       date_trunc(:" + DATE_TRUNC_UNIT_PARAMETER_NAME + ", :" + START_DATE_PARAMETER_NAME + "::timestamptz at time zone :" + LOCAL_TIMEZONE_PARAMETER_NAME + "),\n" +
                    "\t                   date_trunc(:" + DATE_TRUNC_UNIT_PARAMETER_NAME + ", :" + END_DATE_PARAMETER_NAME + "::timestamptz at time zone :" + LOCAL_TIMEZONE_PARAMETER_NAME + "),\n" +
                    "\t                    ('1' || :" + DATE_TRUNC_UNIT_PARAMETER_NAME + ")::interval\n" +
                    "\t           ) as interval\n" +
                    "    ) int on (\n" +
                    "       iq.period = int.interval\n" +
                    "        )";
    /**
     * When true, getData replaces the series token in the card SQL with EXPAND_SERIES_JOIN_SQL.
     * When false, the SQL runs as read from the file.
     */
    private boolean expandTimeSerires = true;
    /**
     * Quoted so the dashes and percent signs match literally. Because the token begins with --,
     * the database reads it as a line comment, so the SQL stays valid when expansion is off.
     */
    private static final Pattern EXPAND_SERIES_JOIN_TOKEN = Pattern.compile(Pattern.quote("--%%EXPAND_SERIES_JOIN%%"));
    /**
     * One Gson instance is shared by all calls. For values read as Object, Gson yields Double for
     * JSON numbers and a List for JSON arrays, and the parse methods rely on both when they cast
     * rows and points.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * When true, the transaction in getData first issues a statement turning the database jit
     * setting on, before the card query runs.
     */
    private boolean enableJit = false;

    public boolean isEnableJit() {
        return enableJit;
    }

    public void setEnableJit(boolean enableJit) {
        this.enableJit = enableJit;
    }

    /**
     * Maps a SQL file path to its text, or to an empty Optional when the file is absent or
     * unreadable. getData invalidates empty entries so that a file added later is picked up on the
     * next request. Values are weakly held, so an entry not referenced elsewhere may be collected
     * and reloaded from disk. An IOException from the read reaches the caller wrapped in
     * ExecutionException.
     */
    private final LoadingCache<String, Optional<String>> viewSqlCache =  CacheBuilder.newBuilder().weakValues().build(
            new CacheLoader<String, Optional<String>>() {
                @Override
                public Optional<String> load(String sqlFilename) throws Exception {
                    File sqlFile = new File(sqlFilename);
                    String sql = null;
                    // The file must exist, be a regular file and be readable. A directory or
                    // unreadable path falls to the warning and yields an empty Optional.
                    if (sqlFile.exists() && sqlFile.isFile() & sqlFile.canRead()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Loading SQL file: {}", sqlFile);
                        }
                        // No charset is passed, so FileUtils reads the file with the platform
                        // default charset.
                        sql = FileUtils.readFileToString(sqlFile);
                    } else {
                        getLog().warn("No file (or unreadable): {}", sqlFile);
                    }
                    return Optional.ofNullable(sql);
                }
            }
    );
    /**
     * Directory holding one <card id>.sql file per card. It is also the directory posted for
     * monitoring in init and the prefix that onSqlFileChange matches against.
     */
    private String viewCardBaseSqlDir;
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;
    private PropertiesHolder propertiesHolder;

    /**
     * Span thresholds in milliseconds that choose the date truncation unit in getData.
     * 94,608,000,000 ms is 1,095 days, 5,184,000,000 ms is 60 days, 172,800,000 ms is 2 days and
     * 3,600,000 ms is 1 hour. Each comparison is strictly greater than, so a span exactly equal to
     * a threshold falls to the next finer unit.
     */
    private Long groupByYearThresholdMs = 94_608_000_000L;
    private Long groupByMonthThreshold = 5_184_000_000L;
    private Long groupByDayThreshold = 172_800_000L;
    private Long groupByHourThreshold = 3_600_000L;
    /**
     * Spans above this use the rollup query when rollup retention is enabled. The field copies the
     * day threshold's value at construction, so later changes to groupByDayThreshold do not move
     * it, and the setter refuses smaller values.
     */
    private Long rollupThresholdMs = groupByDayThreshold;

    public boolean isExpandTimeSerires() {
        return expandTimeSerires;
    }

    public void setExpandTimeSerires(boolean expandTimeSerires) {
        this.expandTimeSerires = expandTimeSerires;
    }

    public Long getGroupByYearThresholdMs() {
        return groupByYearThresholdMs;
    }

    public void setGroupByYearThresholdMs(Long groupByYearThresholdMs) {
        this.groupByYearThresholdMs = groupByYearThresholdMs;
    }

    public Long getGroupByMonthThreshold() {
        return groupByMonthThreshold;
    }

    public void setGroupByMonthThreshold(Long groupByMonthThreshold) {
        this.groupByMonthThreshold = groupByMonthThreshold;
    }

    public Long getGroupByDayThreshold() {
        return groupByDayThreshold;
    }

    public void setGroupByDayThreshold(Long groupByDayThreshold) {
        this.groupByDayThreshold = groupByDayThreshold;
    }

    public Long getGroupByHourThreshold() {
        return groupByHourThreshold;
    }

    public void setGroupByHourThreshold(Long groupByHourThreshold) {
        this.groupByHourThreshold = groupByHourThreshold;
    }

    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    public void setPropertiesHolder(PropertiesHolder propertiesHolder) {
        this.propertiesHolder = propertiesHolder;
    }

    public String getViewCardBaseSqlDir() {
        return viewCardBaseSqlDir;
    }

    public void setViewCardBaseSqlDir(String viewCardBaseSqlDir) {
        this.viewCardBaseSqlDir = viewCardBaseSqlDir;
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Builds <base dir><separator><card id>.sql. The result is also the cache key, so it must
     * equal the absolute path that file events report for invalidation to reach the entry.
     */
    private String getSqlFilename(ViewCard card) {
        return getViewCardBaseSqlDir() + File.separator + card.getId() + ".sql";
    }

    /**
     * Creates a new NamedParameterJdbcTemplate on each call over the DataSource of the READONLY
     * template, so named :parameters in card SQL can be bound from a map.
     */
    private NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return new NamedParameterJdbcTemplate(getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).getDataSource());
    }

    /**
     * Reads the TZ property from the /etc/tntdb.conf properties supplied by the PropertiesHolder.
     * When the file or the property is missing, it uses the JVM default time zone.
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a malformed TZ value
     * does not throw.
     */
    private TimeZone getLocalTimeZone() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting local timezone");
        }
        String localTzString = null;
        Properties tntDb = getPropertiesHolder().getProperties("/etc/tntdb.conf");
        if (tntDb != null) {
            localTzString = tntDb.getProperty("TZ");
        }
        TimeZone localTz = null;
        if (localTzString != null) {
            localTz = TimeZone.getTimeZone(localTzString);
        } else {
            getLog().warn("Local timezone indeterminate, defaulting to UTC");
            localTz = TimeZone.getDefault();
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("Local timezone is: {}", localTz);
        }
        return localTz;
    }

    /**
     * Converts SQL rows of [id, title, value-ID JSON, values JSON, optional unit JSON] into
     * TitleValues, and returns null for null input. Entries without an id or without any kept
     * value are dropped. A row with fewer than four columns aborts the whole parse with a 500
     * UiPageException.
     */
    private List<TitleValues<Serializable>> parseTitleValues(Object[][] values) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Parsing values: {}", Arrays.toString(values));
        }
        List<TitleValues<Serializable>> tvValues = values != null ? new ArrayList<>(values.length) : null;
        if (values != null) {
            TitleValues<Serializable> tv = null;
            String jsonValuesString = null;
            Object[] jsonValueIds = null;
            Object[] jsonValues = null;
            Object[] jsonConstUnits = null;
            ValueUnit valueUnit = null;
            Object[] idIsUnits = null;
            for (Object[] valueRow : values) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing row: {}", Arrays.toString(valueRow));
                }

                if (valueRow.length < 4) {
                    getLog().error("Invalid response row, invalid # of entries: {}", valueRow);
                    throw new UiPageException(Response.Status.INTERNAL_SERVER_ERROR);
                }

                // The scratch variables are reset for each row, so a null column cannot carry over
                // the previous row's parsed arrays.
                jsonValuesString = null;
                jsonValueIds = null;
                jsonValues = null;
                jsonConstUnits = null;
                valueUnit = null;

                tv = new TitleValues<>();

                //ID
                tv.setId(valueRow[0] != null ? valueRow[0].toString() : null);

                //Title
                tv.setTitle(valueRow[1] != null ? valueRow[1].toString() : null);

                //Value ID
                if (valueRow[2] != null) {
                    jsonValuesString = valueRow[2].toString();
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Values ID string is {}", jsonValuesString);
                    }
                    jsonValueIds = GSON.fromJson(jsonValuesString, Object[].class);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Values ID array is {}", jsonValueIds);
                    }
                }

                //Values
                if (valueRow[3] != null) {
                    jsonValuesString = valueRow[3].toString();
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Values string is {}", jsonValuesString);
                    }
                    jsonValues = GSON.fromJson(jsonValuesString, Object[].class);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Values array is {}", jsonValues);
                    }

                    //Values and value IDs are positional
                    if (jsonValues != null && jsonValues.length > 0) {
                        // The values list is created only when the values array is non-empty.
                        // Otherwise the entry keeps null values and is dropped at the end of the
                        // loop.
                        tv.setValues(new ArrayList<ValueUnit<Serializable>>(jsonValues.length));
                        for (int i = 0; i < jsonValues.length; i++) {
                            valueUnit = new ValueUnit<>();

                            //IDs can have 1:many mapping
                            if (jsonValues[i] != null) {
                                // When the ID and value counts match, IDs pair with values by
                                // position. Otherwise the first ID serves every value. Example:
                                // IDs ["a"] with values [1, 2] give both units the ID a. Null
                                // values are skipped, so each skipped value shifts the later
                                // entries of the kept list down by one.
                                valueUnit.setId(jsonValueIds != null ? jsonValueIds[jsonValueIds.length == jsonValues.length ? i : 0].toString() : null);
                                // Numbers keep their numeric type, which is Double from Gson. Any
                                // other JSON value is stored as its string form.
                                valueUnit.setValue(jsonValues[i] instanceof Number ? (Number) jsonValues[i] : jsonValues[i].toString());
                                tv.getValues().add(valueUnit);
                            }
                        }
                    }
                }

                //Const units
                if (valueRow.length >= 5 && valueRow[4] != null) {
                    jsonValuesString = valueRow[4].toString();
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Const unit string is {}", jsonValuesString);
                    }
                    jsonConstUnits = GSON.fromJson(jsonValuesString, Object[].class);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Const unit array is {}", jsonConstUnits);
                    }
                }

                // Units apply by index to the kept values list, so unit i lands on the i-th
                // non-null value, not on the i-th raw value.
                if (jsonConstUnits != null) {
                    for (int i = 0; i < jsonConstUnits.length; i++) {
                        if(jsonConstUnits[i] != null) {
                            tv.getValues().get(i).setUnit(jsonConstUnits[i].toString());
                        }
                    }
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Read title-value {}", tv);
                }
                if (tv.getId() != null && tv.getValues() != null && tv.getValues().size() > 0) {
                    tvValues.add(tv);
                } else {
                    //Ignore empty values
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("title-value had no ID or values, ignoring: {}", tv);
                    }
                }
            } //End title values loop
        }
        return tvValues;
    }

    public Long getRollupThresholdMs() {
        return rollupThresholdMs;
    }

    /**
     * A value below the day threshold is rejected with a warning, and the current threshold is
     * kept. A null value passes the check and is stored.
     */
    public void setRollupThresholdMs(Long rollupThresholdMs) {
        if (rollupThresholdMs != null && rollupThresholdMs < getGroupByDayThreshold()) {
            getLog().warn("Rollup threshold cannot be less than group-by-day threshold, setting rollup threshold to {}", getGroupByDayThreshold());
        } else {
            this.rollupThresholdMs = rollupThresholdMs;
        }
    }

    /**
     * Carries the SQL that is actually executed and whether the rollup rewrite was applied. The
     * flag later tells parseChartData to drop average-of-peak charts.
     */
    private class Query {
        private String queryText;
        private boolean isRollup;
    }

    /**
     * Chooses rollup only when the daily rollup retention is over zero days and the requested span
     * exceeds the rollup threshold. Example: with 30 days of retention and the default threshold
     * of 172,800,000 ms, a 5-day span of 432,000,000 ms takes the rollup path while a 1-day span
     * does not. The rewrite itself is delegated to JdbcQueryUtils with the argument "da".
     */
    private Query adjustQueryForRollup(String queryString, long timeDiffMs, GlobalOpts globalOpts) throws InterruptedException, ExecutionException {
        boolean useRollup = globalOpts.getDatabasePurgeParameters()
                .getDailyRollupDataRetentionPeriodDays() > 0 && timeDiffMs > getRollupThresholdMs();
        if(getLog().isTraceEnabled()) {
            getLog().trace("Adjusting query for rollup, time diff {}, rollup enabled {}, decision: {}", timeDiffMs, globalOpts.getDatabasePurgeParameters()
                    .getDailyRollupDataRetentionPeriodDays() > 0, useRollup);
        }
        String rollupQueryString = queryString;
        if(useRollup) {
            rollupQueryString = JdbcQueryUtils.adjustQueryForRollup(queryString, "da");

        }
        Query query = new Query();
        query.queryText = rollupQueryString;
        query.isRollup = useRollup;
        return query;
    }

    /**
     * Returns one card per result row, with an aggregate card at index zero when aggregation
     * produces data, or a single clone of the input card when the query yields no rows. Every card
     * is localized before it is returned. Placeholder cards are rejected with
     * IllegalArgumentException. A missing SQL file and any cache load failure surface as a 500
     * UiPageException.
     */
    @Override
    public List<ViewCard> getData(final ViewCard card, final ViewCardDataFilter filter)
            throws DataAccessException {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Getting data for card: {}, locale {}", card.getId(), filter.getRequest().getLocale());
        }
        if(card.getPlaceHolder() != null && card.getPlaceHolder()) {
            throw new IllegalArgumentException("Placeholder cards have no data");
        }
        boolean dataRead = false;
        final List<ViewCard> dataCards = new ArrayList<>();
        final String sqlFile = getSqlFilename(card);
        try {
            final Optional<String> viewSql = viewSqlCache.get(sqlFile);
            if(!viewSql.isPresent()) {
                // Invalidating the empty entry makes the next request check the disk again instead
                // of reusing the cached absence.
                viewSqlCache.invalidate(sqlFile);
                throw new UiPageException(Response.Status.INTERNAL_SERVER_ERROR, new TransientDataAccessResourceException("No SQL file found for card: " + card.getId()));
            }

            final TimeZone localTz = getLocalTimeZone();
            final Map<String, Object> varMap = new HashMap<>();
            varMap.put(START_DATE_PARAMETER_NAME,
                    new Date(filter.getStartEpochTimeMs()));
            varMap.put(END_DATE_PARAMETER_NAME,
                    new Date(filter.getEndEpochTimeMs()));
            varMap.put("machine_id",
                    filter.getNodeId());
            // A missing user ID binds -1, so the SQL compares against a sentinel value instead of
            // receiving a null parameter.
            varMap.put("user_id",
                    filter.getUserId() != null ? filter.getUserId().intValue() : -1);
            varMap.put(LOCAL_TIMEZONE_PARAMETER_NAME, localTz.getID());
            varMap.put("inc_sys_resc",
                    filter.isIncludeSystemResources());

            // The truncation unit is chosen from the span, coarsest first. Example: a 3-day span
            // of 259,200,000 ms exceeds the day threshold but not the month one, so DAYS is used,
            // while a 30-minute span stays at MINUTES. The TimeUnit names are upper case, while
            // months and years are lower case.
            final long queryPeriodMs = filter.getEndEpochTimeMs() - filter.getStartEpochTimeMs();
            String dateTruncUnit = TimeUnit.MINUTES.toString();
            if (queryPeriodMs > getGroupByYearThresholdMs()) {
                dateTruncUnit = "years";
            } else if (queryPeriodMs > getGroupByMonthThreshold()) {
                dateTruncUnit = "months";
            } else if (queryPeriodMs > getGroupByDayThreshold()) {
                dateTruncUnit = TimeUnit.DAYS.toString();
            } else if (queryPeriodMs > getGroupByHourThreshold()) {
                dateTruncUnit = TimeUnit.HOURS.toString();
            }
            varMap.put(DATE_TRUNC_UNIT_PARAMETER_NAME, dateTruncUnit);
            // A lower-case copy of the unit, set as the date truncation unit of each parsed chart.
            final String rowDateTruncUnit = dateTruncUnit != null ? dateTruncUnit.toLowerCase() : null;

            // The token is replaced before the rollup rewrite, so JdbcQueryUtils sees the expanded
            // join. replaceAll gives $ and backslash a special meaning in the replacement text,
            // and EXPAND_SERIES_JOIN_SQL contains neither.
            final String sql = isExpandTimeSerires() ? EXPAND_SERIES_JOIN_TOKEN.matcher(viewSql.get()).replaceAll(EXPAND_SERIES_JOIN_SQL) : viewSql.get();
            if(getLog().isTraceEnabled()) {
                getLog().trace("SQL is {}, filters are {}", sql, varMap);
            }

            final NamedParameterJdbcTemplate template = getNamedParameterJdbcTemplate();
            // The span passed here is the same value as queryPeriodMs.
            final Query query = adjustQueryForRollup(sql,
                    filter.getEndEpochTimeMs()-filter.getStartEpochTimeMs(),
                    filter.getRequest().getGlobalOpts()
            );
            // The callback runs the optional JIT statement before the card query, in the
            // transaction obtained with the argument true. Rows are handled inside the same
            // callback, so dataCards is fully filled by the time execute returns.
            TransactionTemplate tt = getTransactionFactory().getTransaction(true);
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                    if (isEnableJit()) {
                        // The cast selects the update overload that takes a parameter map, and
                        // null means the statement has no parameters.
                        template.update("set jit = on;", (Map) null);
                    }
                    template.query(query.queryText, varMap, new RowCallbackHandler() {

                        // Maps column names to indexes. It is built from the first row's metadata
                        // and reused for later rows, because one handler instance serves the whole
                        // result set. Names are lower-cased so lookups ignore the SQL's casing.
                        Map<String, Integer> columnMap = null;

                        public void processRow(ResultSet resultSet) throws SQLException {
                            // Each row becomes its own clone of the requested card. Only the
                            // columns that are present and non-null overwrite parts of it.
                            final ViewCard dataCard = card.clone();

                            if(columnMap == null) {
                                final ResultSetMetaData rsmd = resultSet.getMetaData();
                                columnMap = new HashMap<>(rsmd.getColumnCount());
                                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                    columnMap.put(rsmd.getColumnName(i).toLowerCase(), i);
                                }
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Initialized column map: {}", columnMap);
                                }
                            }

                            Object columnValue = null;
                            // Each optional column is read only when the result has it, so a
                            // card's SQL may return any subset of headers, footers, chart_data,
                            // table_data and icon. Array columns must arrive as two-dimensional
                            // SQL arrays, since their values are cast to Object[][].
                            if (columnMap.containsKey("headers")) {
                                columnValue = resultSet.getObject("headers");
                                if (columnValue != null) {
                                    dataCard.setHeaders(parseTitleValues((Object[][]) ((Array) columnValue).getArray()));
                                }
                            }
                            if (columnMap.containsKey("footers")) {
                                columnValue = resultSet.getObject("footers");
                                if (columnValue != null) {
                                    dataCard.setFooters(parseTitleValues((Object[][]) ((Array) columnValue).getArray()));
                                }
                            }
                            if (columnMap.containsKey("chart_data")) {
                                columnValue = resultSet.getObject("chart_data");
                                if(columnValue != null) {
                                    Object[][] rawChartData = (Object[][]) ((Array)columnValue).getArray();
                                    if(getLog().isTraceEnabled()) {
                                        getLog().trace("Chart data contains {} charts, raw is {}", rawChartData.length, columnValue);
                                    }
                                    // Passing the rollup flag lets parseChartData drop
                                    // average-of-peak charts when the rollup query ran.
                                    dataCard.setCharts(parseChartData(rowDateTruncUnit, rawChartData, query.isRollup));
                                }
                            }
                            if (columnMap.containsKey("table_data")) {
                                columnValue = resultSet.getObject("table_data");
                                if(columnValue != null) {
                                    Object[][] rawTableData = (Object[][]) ((Array)columnValue).getArray();
                                    if(getLog().isTraceEnabled()) {
                                        getLog().trace("Raw table data is: {}", rawTableData);
                                    }
                                    dataCard.setTables(parseTableData(rawTableData));
                                }
                            }
                            if (columnMap.containsKey("icon")) {
                                columnValue = resultSet.getObject("icon");
                                if(getLog().isTraceEnabled()) {
                                    getLog().trace("Setting icon: {}", columnValue);
                                }
                                if(columnValue != null) {
                                    // The icon value gets the prefix custom: and is otherwise kept
                                    // as returned. A null icon leaves the clone's icon unchanged.
                                    dataCard.setIcon("custom:" + columnValue);
                                }
                            }

                            dataCards.add(dataCard);
                        }
                    });
                }
            });
        } catch (ExecutionException|InterruptedException e) {
            // Cache load failures arrive as ExecutionException, and adjustQueryForRollup declares
            // InterruptedException. Both are logged with the full card and rethrown as a 500
            // UiPageException that carries only the card ID.
            getLog().error("Failed to get data for card: " + card, e);
            throw new UiPageException(Response.Status.INTERNAL_SERVER_ERROR, new TransientDataAccessResourceException("Failed to get data for card: " + card.getId()));
        }

        //Set payload or pass through if missing data from SQL
        if(dataCards.isEmpty()) {
            // With no rows, the input card is returned unchanged apart from localization, and
            // localization gives it a no-data header if the card is empty.
            dataCards.add(card.clone());
        } else if(dataCards.size() >= 1 && (dataCards.get(0).getHeaderAggregateFunctions() != null || dataCards.get(0).getFooterAggregateFunctions() != null || dataCards.get(0).getChartAggregateFunction() != null)) {
            // Aggregation is attempted when the first card defines any header, footer or chart
            // functions. aggregateCards then checks that matching data also exists.
            aggregateCards(dataCards);
        }

        //Set I18N values
        for (int i = 0; i < dataCards.size(); i++) {
            // Each card is replaced by its localized clone instead of being changed in place.
            dataCards.set(i, initI18NValues(dataCards.get(i), filter.getRequest().getLocale()));
        }

        return dataCards;
    }

    /**
     * Merges charts that share an ID across all cards into one chart per ID, combining Y values
     * that share an X with the given function. Charts without an ID are skipped with a warning.
     * Output rows are [x, value] in ascending X order, because each ID's values live in a TreeMap.
     * A non-numeric X, or a row that is not two entries long, aborts with an exception.
     */
    private List<ChartData> aggregateCharts(List<ViewCard> cards, ViewCard.AggregationFunction aggregationFunction) {
        // The size is only an initial capacity. The list grows by one per distinct chart ID, in
        // the order the IDs are first seen.
        List<ChartData> aggregatedCharts = new ArrayList<>(cards.get(0).getCharts().size());
        if (getLog().isTraceEnabled()) {
            getLog().trace("Aggregating charts, source cards {}, function {}", cards, aggregationFunction);
        }

        //Chart ID -> In order x chart value list for that ID
        Map<String, Map<Number, NumberWithCount>> chartIdValueMap = new HashMap<>();

        ViewCard sourceCard = null;
        ChartData sourceChartData = null;
        ChartData targetChartData = null;
        Map<Number, NumberWithCount> chartValueMap = null;
        for (int cardCount = 0; cardCount < cards.size(); cardCount++) {
            sourceCard = cards.get(cardCount);
            if (sourceCard.getCharts() != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Aggregating source card {}, function {}", sourceCard, aggregationFunction);
                }
                for (int chartCount = 0; chartCount < sourceCard.getCharts().size(); chartCount++) {
                    sourceChartData = sourceCard.getCharts().get(chartCount);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Aggregating chart {}", sourceChartData);
                    }

                    if (StringUtils.isNotEmpty(sourceChartData.getId())) {
                        chartValueMap = chartIdValueMap.get(sourceChartData.getId());

                        //Chart is new
                        if (chartValueMap == null) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Initializing chart-value map for chart ID {}", sourceChartData.getId());
                            }
                            // The TreeMap compares X keys, so all X values for one ID must be
                            // mutually comparable numbers, such as the Doubles that Gson produces.
                            chartValueMap = new TreeMap<>();
                            chartIdValueMap.put(sourceChartData.getId(), chartValueMap);

                            //Initialize the top level aggregated chart only at first
                            targetChartData = sourceChartData.clone();
                            targetChartData.setData(null);
                            aggregatedCharts.add(targetChartData);
                        }

                        List<Serializable> sourceChartRow = null;
                        Serializable sourceX = null;
                        Serializable sourceY = null;
                        for (int rowCount = 0; rowCount < sourceChartData.getData().size(); rowCount++) {
                            sourceChartRow = sourceChartData.getData().get(rowCount);
                            //Only X/Y rows can be aggregated
                            if (sourceChartRow.size() != 2) {
                                throw new IllegalArgumentException("Chart row size of " + sourceChartRow.size() + " not supported");
                            }

                            sourceX = sourceChartRow.get(0);
                            sourceY = sourceChartRow.get(1);
                            //Can only aggregate number chart values
                            if (sourceX instanceof Number) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Read X/Y {}/{} for chart ID {}, value {}, possible X-date of {}", sourceX, sourceY, sourceChartData.getId(),
                                            sourceCard.getHeaders() != null && sourceCard.getHeaders().size() > 1 && sourceCard.getHeaders().get(1) != null
                                                    && sourceCard.getHeaders().get(1).getValues() != null && sourceCard.getHeaders().get(1).getValues().size() > 0 ? sourceCard.getHeaders().get(1).getValues().get(0).getValue() : null,
                                            new Date(((Number) sourceX).longValue()));
                                }

                                NumberWithCount targetValue = chartValueMap.get(sourceX);
                                if (targetValue == null) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Target chart has no value for X {} yet, initializing", sourceX);
                                    }
                                    // A first Y of null leaves count and number null. A later
                                    // non-null Y then starts both from zero before folding in.
                                    targetValue = new NumberWithCount();
                                    chartValueMap.put((Number) sourceX,
                                            targetValue);

                                    //Initialize average so that it is not null
                                    if (sourceY != null) {
                                        targetValue.count = 1;
                                        targetValue.number = ((Number) sourceY).doubleValue();
                                    }
                                } else {
                                    if (sourceY != null) {
                                        //Initialize count if null
                                        if (targetValue.count == null) {
                                            targetValue.count = 0;
                                            targetValue.number = 0.0D;
                                        }
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Aggregating {} into {}, " +
                                                            "function {}",
                                                    sourceY, targetValue.number, aggregationFunction);
                                        }
                                        //New value needs adding into aggregate
                                        switch (aggregationFunction) {
                                            case AVG:
                                                // Running mean. The numerator uses the old count,
                                                // because Java evaluates the left operand before
                                                // ++count. Example: a mean of 4.0 over 1 value plus
                                                // a Y of 8.0 gives (4 + 8) / 2 = 6.0, with count 2.
                                                targetValue.number = (targetValue.number * targetValue.count + ((Number) sourceY).doubleValue()) / ++targetValue.count;
                                                break;
                                            case SUM:
                                                // Example: a sum of 4.0 plus a Y of 8.0 gives 12.0.
                                                // Any function other than AVG and SUM falls through
                                                // the switch and leaves the first value as the
                                                // result.
                                                targetValue.number += ((Number) sourceY).doubleValue();
                                                ++targetValue.count;
                                                break;
                                        }
                                    }
                                }
                            } else {
                                throw new IllegalStateException("Unexpected source chart X/Y coordinates " + sourceX + "/" + sourceY);
                            }
                        }
                    } else {
                        getLog().warn("Cannot aggregate chart {}, no ID", sourceChartData);
                    }
                }
            }
        }

        //Initialize chart data
        for (ChartData aggChart : aggregatedCharts) {
            // Every aggregated chart has a map, since both were created together when its ID was
            // first seen. A point's value is null when only null Y values arrived for its X.
            chartValueMap = chartIdValueMap.get(aggChart.getId());
            aggChart.setData(new ArrayList<>(chartValueMap.size()));
            for (Number chartX : chartValueMap.keySet()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Setting values {}x{}", chartX, chartValueMap.get(chartX).number);
                }
                aggChart.getData().add(Lists.<Serializable>newArrayList(chartX,
                        chartValueMap.get(chartX).number
                ));
            }
        }

        return aggregatedCharts;
    }

    /**
     * Merges header or footer entries across cards by list position, using
     * aggregateFunctions[i][j] for value j of entry i. Positions without a function are left out
     * of the result, and entries with no values are skipped. Every card must carry a non-null list
     * of the chosen kind, since size() is called on it, and the aggregated values must be numeric.
     */
    private  List<TitleValues<Serializable>> aggregateTitleValues(List<ViewCard> cards,
                                                                         List<List<ViewCard.AggregationFunction>> aggregateFunctions,
                                                                         boolean isFooter) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Aggregating title-values, source cards {}, functions {}, footer {}", cards, aggregateFunctions, isFooter);
        }
        // The size is an initial capacity taken from the first card. The list grows as targets are
        // created.
        List<TitleValues<Serializable>> aggregatedValues = new ArrayList<>((isFooter ? cards.get(0).getFooters() : cards.get(0).getHeaders()).size());

        ViewCard sourceCard = null;
        TitleValues<Serializable> sourceValues = null;
        TitleValues<Serializable> targetValues = null;
        List<ViewCard.AggregationFunction> titleAggregateFunctions = null;
        ViewCard.AggregationFunction aggregationFunction = null;
        ValueUnit sourceValueUnit = null;
        ValueUnit targetValueUnit = null;
        // Holds per-slot counts for averaging, keyed by object identity so each target slot keeps
        // its own count however ValueUnit defines equality.
        Map<ValueUnit, Integer> averagedCounts = new IdentityHashMap<>();
        for (int cardCount = 0; cardCount < cards.size(); cardCount++) {
            sourceCard = cards.get(cardCount);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Aggregating source card {}, functions {}", sourceCard, aggregateFunctions);
            }

            for (int tvCount = 0; tvCount < (isFooter ? sourceCard.getFooters() : sourceCard.getHeaders()).size(); tvCount++) {
                sourceValues = isFooter ? sourceCard.getFooters().get(tvCount) : sourceCard.getHeaders().get(tvCount);
                if(sourceValues.getValues() == null || sourceValues.getValues().isEmpty()) {
                    continue;
                }
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Processing source values {}", sourceValues);
                }
                titleAggregateFunctions = aggregateFunctions.size() > tvCount ? aggregateFunctions.get(tvCount) : null;
                if (titleAggregateFunctions != null) {
                    //Initialize target values so it lines up with function index
                    targetValues = aggregatedValues.size() > tvCount ? aggregatedValues.get(tvCount) : null;
                    // Once created, a target at this index is reused. Otherwise a clone of the
                    // current entry with its values cleared becomes the target and is appended.
                    if (targetValues == null) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Initializing aggregate values for index {}, functions {}", tvCount, titleAggregateFunctions);
                        }
                        targetValues = sourceValues.clone();
                        targetValues.setValues(null);
                        aggregatedValues.add(targetValues);
                    }

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Aggregating title/value {}, target {}", sourceValues, targetValues);
                    }
                    for (int valueCount = 0; valueCount < sourceValues.getValues().size(); valueCount++) {
                        aggregationFunction = titleAggregateFunctions.size() > valueCount ? titleAggregateFunctions.get(valueCount) : null;
                        if (aggregationFunction != null) {
                            sourceValueUnit = sourceValues.getValues().get(valueCount);
                            Serializable sourceValue = sourceValueUnit.getValue();
                            if (sourceValue != null) {
                                // Target slots are matched by value index in the same way. A new
                                // slot is a clone of the source unit with its value cleared, so
                                // its unit and ID carry over.
                                targetValueUnit = targetValues.getValues() != null && targetValues.getValues().size() > valueCount ?
                                        targetValues.getValues().get(valueCount) : null;
                                if (targetValueUnit == null) {
                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Initializing target value unit for row {}, index {}", tvCount, valueCount);
                                    }
                                    targetValueUnit = sourceValueUnit.clone();
                                    targetValueUnit.setValue(null);
                                    if (targetValues.getValues() == null) {
                                        targetValues.setValues(new ArrayList<>());
                                    }
                                    targetValues.getValues().add(targetValueUnit);
                                }

                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Aggregating {} into {} with function {}", sourceValue, targetValueUnit, aggregationFunction);
                                }
                                switch (aggregationFunction) {
                                    case AVG:
                                        // After the first fold, targets hold a Double, because
                                        // both branches store results of doubleValue.
                                        Double currentAvg = targetValueUnit.getValue() != null ? (Double) targetValueUnit.getValue() : null;
                                        Double addValue = ((Number) sourceValue).doubleValue();
                                        int averagedCount = averagedCounts.getOrDefault(targetValueUnit, 0);
                                        averagedCounts.put(targetValueUnit, averagedCount + 1);
                                        if (currentAvg != null) {
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Averaging {} into {}, count {}", addValue, currentAvg, averagedCount);
                                            }
                                            // Weights the current average by how many values were
                                            // folded in. Example: avg 3.0 over 1 value, add 6.0
                                            // gives (3 + 6) / 2 = 4.5.
                                            targetValueUnit.setValue(
                                                    (currentAvg * averagedCount + addValue)
                                                            / (averagedCount + 1)
                                            );
                                        } else {
                                            if (getLog().isTraceEnabled()) {
                                                getLog().trace("Initializing avg to {}", addValue);
                                            }
                                            targetValueUnit.setValue(addValue);
                                        }
                                        break;
                                    case SUM:
                                        // The sum starts from 0.0 when the slot is empty. Example:
                                        // folding 2 and then 5 gives 7.0.
                                        targetValueUnit.setValue((targetValueUnit.getValue() != null ? (Double) targetValueUnit.getValue() : 0.0d) + ((Number) sourceValue).doubleValue());
                                        break;
                                }

                            }
                        }
                    }
                } else if (getLog().isTraceEnabled()) {
                    getLog().trace("No aggregate functions found for index {}", tvCount);
                }
            }
        }
        if(getLog().isTraceEnabled()) {
            getLog().trace("Generated aggregate values {}", aggregatedValues);
        }
        return aggregatedValues;
    }

    /**
     * Aggregate cards to show summaries. If aggregate card has data, it is put into cards at index zero
     * @param cards cards to aggregate
     */
    private void aggregateCards(List<ViewCard> cards) {
        // The first card acts as the template. Its function lists and its own headers, footers and
        // charts decide which parts are aggregated, even if later cards differ.
        final ViewCard templateCard = cards.get(0);

        // A part is aggregated only when both its function list and the template's data for that
        // part are non-empty.
        final boolean hasHeaderAggregation = templateCard.getHeaderAggregateFunctions() != null
                && !templateCard.getHeaderAggregateFunctions().isEmpty() && templateCard.getHeaders() != null
                && !templateCard.getHeaders().isEmpty();
        final boolean hasFooterAggregation = templateCard.getFooterAggregateFunctions() != null
                && !templateCard.getFooterAggregateFunctions().isEmpty() && templateCard.getFooters() != null
                && !templateCard.getFooters().isEmpty();
        final boolean hasChartAggregation = templateCard.getChartAggregateFunction() != null
                && templateCard.getCharts() != null && !templateCard.getCharts().isEmpty();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Generating aggregate card, aggregate headers {}, footers {}, chart {}",
                    hasHeaderAggregation, hasFooterAggregation, hasChartAggregation);
        }

        //Initialize aggregate card
        final ViewCard aggregateCard = cards.get(0).clone();
        // The clone keeps the template's settings while its data parts start empty, so a part
        // without aggregation stays null in the summary.
        aggregateCard.setHeaders(null);
        aggregateCard.setFooters(null);
        aggregateCard.setCharts(null);

        if (hasHeaderAggregation) {
            aggregateCard.setHeaders(aggregateTitleValues(cards, aggregateCard.getHeaderAggregateFunctions(), false));
        }
        if (hasFooterAggregation) {
            aggregateCard.setFooters(aggregateTitleValues(cards, aggregateCard.getFooterAggregateFunctions(), true));
        }
        if (hasChartAggregation) {
            aggregateCard.setCharts(aggregateCharts(cards, aggregateCard.getChartAggregateFunction()));
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Generated aggregate card {}", aggregateCard);
        }

        // An aggregate card with no data is discarded, and the detail cards are returned as they
        // were. Otherwise the details are dropped unless showDetailsOnAggregation is true, and the
        // summary is placed first.
        if (!aggregateCard.isEmpty()) {
            if (aggregateCard.getShowDetailsOnAggregation() == null || !aggregateCard.getShowDetailsOnAggregation()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Clearing detail cards, only returning aggregate card");
                }
                cards.clear();
            }

            cards.add(0, aggregateCard);
        }
    }

    /**
     * Parses SQL rows of [title, header JSON string array, rows JSON array] into TableData, and
     * returns null for null input. An entry whose data JSON is null is skipped with a warning. An
     * entry that is not exactly three columns, or a data row whose length differs from a present
     * header, aborts with IllegalStateException.
     */
    private List<TableData> parseTableData(Object[][] values) {
        List<TableData> tables = values != null ? new ArrayList<>(values.length) : null;
        if (values != null) {
            String title = null;
            String[] headers = null;
            Object[] data = null;
            TableData table = null;
            Map<Serializable, Serializable> row = null;
            Map<Integer, String> headerMap = null;
            List tableRow = null;
            for (Object[] tableData : values) {
                if (tableData.length != 3) {
                    throw new IllegalStateException("Invalid table data:" + tableData);
                }

                title = tableData[0] != null ? tableData[0].toString() : null;
                headers = tableData[1] != null ? GSON.fromJson(tableData[1].toString(), String[].class) : null;
                data = tableData[2] != null ? GSON.fromJson(tableData[2].toString(), Object[].class) : null;
                if (data != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Read table, title {}, headers {}, data {}", title, headers, data);
                    }
                    table = new TableData();
                    table.setTitle(title);
                    headerMap = null;
                    if (headers != null) {
                        table.setHeader(Lists.newArrayList(headers));
                        // Maps each index to its header name, so each row's cells are keyed by
                        // column name.
                        headerMap = new HashMap<>(table.getHeader().size());
                        for (int i = 0; i < table.getHeader().size(); i++) {
                            headerMap.put(i, table.getHeader().get(i));
                        }
                    }
                    table.setRows(new ArrayList<>(data.length));
                    for (Object rowData : data) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Processing row: {}", rowData);
                        }

                        //Header maps positionally, size difference means error.
                        if (table.getHeader() == null || rowData == null || table.getHeader().size() == ((List<Serializable>) rowData).size()) {
                            // Rows are Gson lists. With no header any length passes, and a null
                            // row passes and becomes an empty map. LinkedHashMap keeps cells in
                            // column order. Example: header [Name, CPU] and row ["a", 5] give
                            // {Name=a, CPU=5.0}, and without a header the keys are 0 and 1.
                            row = new LinkedHashMap<>();
                            for (int i = 0; rowData != null && i < ((List<Serializable>) rowData).size(); i++) {
                                row.put(headerMap != null && headerMap.containsKey(i) ? headerMap.get(i) : i, ((List<Serializable>) rowData).get(i));
                            }
                            table.getRows().add(row);
                        } else {
                            throw new IllegalStateException("Row data " + rowData + " does not match header size of " + table.getHeader());
                        }
                    }
                    tables.add(table);
                } else {
                    //Ignore blank tables
                    getLog().warn("No data found for table data: " + tableData + ", ignoring");
                }
            }
        }
        return tables;
    }



    /**
     * Parses SQL rows of [chart ID, points JSON] into ChartData, tagging each chart with the date
     * truncation unit. Each point must be a non-null two-entry list. A malformed entry, a missing
     * ID or data, or JSON that parses to null aborts with IllegalStateException. Charts with no
     * points, or with no non-null Y, are left out.
     */
    private List<ChartData> parseChartData(String dateTruncUnit, Object[][] values, boolean isRollup) {
        List<ChartData> charts = values != null ? new ArrayList<>(values.length) : null;
        if (values != null) {
            String id = null;
            String dataJsonArray = null;
            Object[] rawChartData = null;
            List<Number> row = null;
            ChartData chart = null;
            for (Object[] chartData : values) {
                if (chartData.length != 2) {
                    throw new IllegalStateException("Invalid chart data:" + chartData);
                }

                id = chartData[0] != null ? chartData[0].toString() : null;
                dataJsonArray = chartData[1] != null ? chartData[1].toString() : null;
                if (StringUtils.isEmpty(id) || dataJsonArray == null) {
                    throw new IllegalStateException("Missing ID or data json: " + chartData);
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Chart, ID {}, data JSON is {}, unit {}", id, dataJsonArray);
                }


                //If this chart is an "average" of "peaks" and we are doing a rollup, ignore the average peaks field.
                final String lcId = id.toLowerCase();
                // The match is case-insensitive. Example: during rollup, an ID such as
                // CPU_Avg_Peak contains both avg and peak and is skipped, while Peak_Max is kept.
                final boolean ignore = isRollup &&
                        (
                                lcId.contains("avg") ||
                                lcId.contains("average")
                        ) &&
                        lcId.contains("peak");
                if(!ignore) {
                    chart = new ChartData();
                    chart.setDateTruncUnit(dateTruncUnit);
                    chart.setId(id);

                    rawChartData = GSON.fromJson(dataJsonArray, Object[].class);
                    if (rawChartData != null) {
                        chart.setData(new ArrayList<>(rawChartData.length));
                        Date rowDate = null;
                        List<Serializable> rawRowData = null;
                        // Counts points with a null Y. The chart is kept only when at least one Y
                        // is non-null. Example: three points that all have a null Y give a count
                        // of 3, which is not less than 3, so the chart is dropped.
                        int nullCount = 0;
                        for (Object rowData : rawChartData) {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Processing chart data row: {}", rowData);
                            }
                            if (rowData != null) {
                                rawRowData = (List<Serializable>) rowData;
                                if (rawRowData.size() == 2) {
                                    if (rawRowData.get(1) == null) {
                                        ++nullCount;
                                    }
                                    // The Gson list itself is stored as the point [x, y], without
                                    // conversion.
                                    chart.getData().add(rawRowData);
                                } else {
                                    throw new IllegalStateException("Invalid chart data row: " + rawRowData);
                                }
                            } else {
                                throw new IllegalStateException("Empty row encountered");
                            }
                        }

                        if (chart.getData() != null && !chart.getData().isEmpty() && nullCount < rawChartData.length) {
                            charts.add(chart);
                        } else {
                            //Ignore charts without any data
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Chart {} has no data, rows {}, null count {}, ignoring", chart, rawChartData.length, nullCount);
                            }
                        }
                    } else {
                        throw new IllegalStateException("Invalid chart json data: " + dataJsonArray);
                    }
                } else {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Ignoring chart ID {} in rollup situations", id);
                    }
                }
            }
        }
        return charts;
    }

    /**
     * Returns a localized clone, or null for null input. A card with data gets its text overridden
     * from the locale's bundle. An empty card instead gets one header holding the bundle's
     * card.NoData text, which replaces any headers it had.
     */
    @Override
    protected ViewCard initI18NValues(ViewCard c, Locale locale) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("initializing i18n values for card: {}", c);
        }
        ViewCard newCard = c != null ? c.clone() : null;

        if(newCard != null) {
            final ResourceBundle bundle = getResourceBundle(locale);
            if (!newCard.isEmpty()) {
                newCard.overrideI18NValues(null, bundle);
            } else {
                final ValueUnit<Serializable> emptyValue = new ValueUnit<>();
                emptyValue.setValue(getString(bundle, "card.NoData"));
                final TitleValues<Serializable> tv = new TitleValues<>();
                tv.setValues(Lists.newArrayList(emptyValue));
                newCard.setHeaders(Lists.newArrayList(tv));
            }
        }

        return newCard;
    }

    /**
     * After base initialization, posts a MonitorFileEvent naming this DAO and the card SQL
     * directory on the event bus. The base directory must therefore be set before init runs.
     */
    @Override
    public void init(){
        super.init();
        getEventBus().post(new MonitorFileEvent(this, getViewCardBaseSqlDir(), null));
    }

    /**
     * Receives FileEvents through the Guava event bus and drops the cached SQL for a changed .sql
     * file under the card directory, so the next getData call reloads it. Matching uses a string
     * prefix against the configured directory, and the absolute path must equal the key that
     * getSqlFilename built.
     */
    @Subscribe
    public void onSqlFileChange(FileEvent event) {
        String filePath = event.getFile().getAbsolutePath();
        if(filePath.startsWith(getViewCardBaseSqlDir()) && filePath.endsWith(".sql")) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("SQL file change: {}", event.getFile());
            }
            viewSqlCache.invalidate(filePath);
        }
    }
}
