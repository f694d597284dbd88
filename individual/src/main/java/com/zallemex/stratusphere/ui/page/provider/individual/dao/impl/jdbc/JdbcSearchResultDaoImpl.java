/*
 * Runs a paged, name-filtered search over audit summary reports and maps each row to a
 * SearchResult holding a machine, an optional user, the last active time and an average UX score.
 * searchPage binds the date range and search pattern and appends a checked order by, plus offset
 * and limit, to the fixed SQL. It then lets adjustQueryForRollup switch long ranges to rollup data
 * and runs the statement on a read-only connection. A ResultSetExtractor builds domain, virtual
 * management system, machine and user objects through per-call caches, so rows naming the same id
 * share one object. The total count comes from a window column in the rows.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.dao.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.zallemex.stratusphere.ui.page.manager.UiPageException;
import com.zallemex.stratusphere.ui.page.manager.common.PagedSearchResult;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.SearchResultDao;
import com.zallemex.stratusphere.ui.page.provider.individual.dao.ViewCardDataFilter;
import com.zallemex.stratusphere.ui.page.provider.individual.om.SearchResult;
import com.liquidwarelabs.common.db.ConnectionType;
import com.liquidwarelabs.hashids.HashIdGenerator;
import com.liquidwarelabs.stratusphere.dao.impl.jdbc.AbstractJdbcDaoImpl;
import com.liquidwarelabs.stratusphere.dao.impl.jdbc.JdbcQueryUtils;
import com.liquidwarelabs.stratusphere.model.domain.Domain;
import com.liquidwarelabs.stratusphere.model.globalopts.GlobalOpts;
import com.liquidwarelabs.stratusphere.model.node.Machine;
import com.liquidwarelabs.stratusphere.model.user.User;
import com.liquidwarelabs.stratusphere.model.vms.VirtualManagementSystem;
import com.liquidwarelabs.stratusphere.model.vms.VmType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * A HashIdGenerator must be set before searchPage runs, because every cache loader encodes the
 * entity's database id with it.
 */
public class JdbcSearchResultDaoImpl extends AbstractJdbcDaoImpl<SearchResult> implements SearchResultDao {
    
    /**
     * These names must match the :start_date, :end_date and :search_criteria placeholders in
     * SEARCH_SQL, or named-parameter binding finds no value for the placeholder.
     */
    private static final String START_DATE_PARAMETER_NAME = "start_date";
    private static final String END_DATE_PARAMETER_NAME = "end_date";
    private static final String SEARCH_CRITERIA_PARAMETER_NAME = "search_criteria";
    /**
     * The inner query groups summary reports ending within the range by machine and user,
     * excluding deleted nodes and identities. It unnests login_ids through a left lateral join, so
     * a report with no login or no live identity can still yield a row with a null user_id if the
     * machine name matches. The outer query adds names, distinguished names, VM type, domains and
     * VMS, turning deleted domains and VMS into nulls. count(*) OVER() is evaluated before offset
     * and limit, so every row carries the full match count.
     */
    private static final String SEARCH_SQL =
            "select ids.*, "  +
                "pn.name as machine_name, " +
                "pn.dn as machine_dn, " +
                "nd.vmtype as machine_vmtype, " +
                "mdom.id as machine_domain_id, " +
                "mdom.name as machine_domain_name, " +
                "vms.id as machine_vms_id, " +
                "vms.name as machine_vms_name, " +
                "pi.name as user_name, " +
                "pi.dn as user_dn, " +
                "udom.id as user_domain_id, " +
                "udom.name as user_domain_name, " +
                "count(*) OVER() AS total_record_count " +
            "from " +
                "(select pn.id as machine_id, pi.id as user_id, max(sr.end_date) as last_active_time, avg(sr.vdi_ux_overall) as avg_vdi_ux_score " +
                "from tnt_audit.summaryreports sr " +
                "join tnt_config.policynode pn on (sr.node_id = pn.id and pn.delete_time is null) " +
                "left outer join lateral " +
                "unnest(sr.login_ids) as  u(id) on true " +
                "left outer join tnt_config.policyidentity pi on (u.id = pi.id and pi.delete_time is null) " +
                "where sr.end_date between :start_date and :end_date " +
                "and (pi.name ilike :search_criteria or pn.name ilike :search_criteria) " +
                "group by machine_id, user_id) as ids " +
            "join tnt_config.policynode pn on (pn.id = ids.machine_id) " +
            "join tnt_config.node nd on (pn.id = nd.id) " +
            "left outer join tnt_config.policyidentity pi on (pi.id = ids.user_id) " +
            "left outer join tnt_config.domain mdom on (pn.domainid = mdom.id and mdom.delete_time is null) " +
            "left outer join tnt_config.domain udom on (pi.domainid = udom.id and udom.delete_time is null) " +
            "left outer join tnt_config.virtualmanagementsystem vms on (pn.vmsid = vms.id and vms.delete_time is null)";
    
    /**
     * Date ranges longer than this, in milliseconds, may be served from rollup data; the default
     * is one day, 86,400,000 ms.
     */
    private Long rollupThresholdMs = TimeUnit.DAYS.toMillis(1);
    private HashIdGenerator hashIdGenerator;
    
    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }
    
    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public Long getRollupThresholdMs() {
        return rollupThresholdMs;
    }

    public void setRollupThresholdMs(Long rollupThresholdMs) {
        this.rollupThresholdMs = rollupThresholdMs;
    }

    /**
     * Throws because searchPage maps rows with its own ResultSetExtractor; nothing in this class
     * calls the row mapper.
     */
    @Override
    protected RowMapper<SearchResult> getRowMapper() {
        throw new UnsupportedOperationException("Not used");
    }
    
    /**
     * The query is returned unchanged unless daily rollup retention is above zero and the span
     * strictly exceeds the threshold. For example, a seven-day span of 604,800,000 ms exceeds the
     * default 86,400,000, so with retention on the query goes through
     * JdbcQueryUtils.adjustQueryForRollup with "da". A span of exactly one day keeps the raw
     * query.
     */
    private String adjustQueryForRollup(String queryString, long timeDiffMs, GlobalOpts globalOpts) throws InterruptedException, ExecutionException {
        boolean useRollup = globalOpts.getDatabasePurgeParameters().getDailyRollupDataRetentionPeriodDays() > 0 && timeDiffMs > getRollupThresholdMs();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Adjusting query for rollup, time diff {}, rollup enabled {}, decision: {}", timeDiffMs, globalOpts.getDatabasePurgeParameters().getDailyRollupDataRetentionPeriodDays() > 0, useRollup);
        }
        
        String rollupQueryString = queryString;
        
        if (useRollup) {
            rollupQueryString = JdbcQueryUtils.adjustQueryForRollup(queryString, "da");
        }
        
        return rollupQueryString;
    }

    @Override
    public PagedSearchResult searchPage(String pageId, ViewCardDataFilter viewCardDataFilter) throws DataAccessException {
        // The dates are bound as java.util.Date values built from the filter's epoch milliseconds.
        Map<String,Object> varMap = new HashMap<String, Object>();
        varMap.put(START_DATE_PARAMETER_NAME, new Date(viewCardDataFilter.getStartEpochTimeMs()));
        varMap.put(END_DATE_PARAMETER_NAME, new Date(viewCardDataFilter.getEndEpochTimeMs()));
        
        // A non-empty criterion is wrapped in % for a case-insensitive substring match, so "web"
        // becomes "%web%". Otherwise a lone % matches any non-null name.
        if (StringUtils.isNotEmpty(viewCardDataFilter.getSearchCriteria())) {
            varMap.put(SEARCH_CRITERIA_PARAMETER_NAME, "%" + viewCardDataFilter.getSearchCriteria() + "%");
        } else {
            varMap.put(SEARCH_CRITERIA_PARAMETER_NAME, '%');
        }
        
        // The constant SQL is copied into a buffer so that each call appends its own ordering and
        // paging.
        StringBuffer strbf = new StringBuffer(SEARCH_SQL);
        strbf.append(" order by ");
        // Only machine_name and user_name may be spliced into the SQL; any other non-empty column
        // throws IllegalArgumentException. The trimmed sort order must be blank, asc or desc in
        // any case, and a blank order leaves SQL's default ascending order. For column user_name
        // and order "DESC" the clause becomes "order by user_name DESC nulls last
        // ,last_active_time desc nulls last".
        if (StringUtils.isNotEmpty(viewCardDataFilter.getSearchColumn())) {            
            switch (viewCardDataFilter.getSearchColumn()) {
            case "machine_name":
            case "user_name":
                String sortOrder = StringUtils.trim(Objects.toString(viewCardDataFilter.getSortOrder(), ""));
                if (StringUtils.isNotEmpty(sortOrder) && !"asc".equalsIgnoreCase(sortOrder) && !"desc".equalsIgnoreCase(sortOrder)) {
                    throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
                }
                strbf.append(viewCardDataFilter.getSearchColumn());
                strbf.append(" ");
                strbf.append(sortOrder);
                strbf.append(" nulls last ");
                strbf.append(",");
                break;
            default:
                throw new IllegalArgumentException("Invalid search column: " + viewCardDataFilter.getSearchColumn());
            }
        }
        // last_active_time is always the final sort key and the only one when no column is given;
        // the trailing comma appended above depends on it.
        strbf.append("last_active_time desc nulls last");
        
        // Offset and limit are appended only when set and come after the order by, so paging
        // follows that sort.
        if (viewCardDataFilter.getOffset() != null) {
            strbf.append(" offset " + viewCardDataFilter.getOffset());
        }
        if (viewCardDataFilter.getLimit() != null) {
            strbf.append(" limit " + viewCardDataFilter.getLimit());
        }
        
        // Rollup adjustment sees the complete statement, ordering and paging included, and is
        // given the span as end minus start; it needs the request's GlobalOpts.
        try {
            String searchQuery = adjustQueryForRollup(strbf.toString(), viewCardDataFilter.getEndEpochTimeMs() - viewCardDataFilter.getStartEpochTimeMs(), viewCardDataFilter.getRequest().getGlobalOpts());
        
            if (getLog().isTraceEnabled()) {
                getLog().trace("Search query is {}, variables {}", searchQuery, varMap);
            }
            
            NamedParameterJdbcTemplate template = getNamedParameterJdbcTemplate();
            
            // psr is captured by the extractor, which sets its total count while reading rows.
            PagedSearchResult psr = new PagedSearchResult();
            psr.setResults(template.query(searchQuery, varMap, new ResultSetExtractor<List<SearchResult>>() {
    
                @Override
                public List<SearchResult> extractData(final ResultSet resultSet) throws SQLException, DataAccessException {
                    
                    // Tells the domain loader whether to read the user's or the machine's domain name column
                    final boolean[] processingUsers = new boolean[] { false };
                    
                    // Each cache lives only for this result set and is keyed by database id, so an
                    // entity is built on its first row and reused for later rows with the same id.
                    // Loaders read columns from whatever row the cursor is on at the time of a
                    // miss, so get must be called while the current row is the one naming that id.
                    final LoadingCache<Integer, Domain> domainCache = CacheBuilder.newBuilder()
                            .build(
                                    new CacheLoader<Integer, Domain>() {
                                        public Domain load(Integer key) throws Exception {
                                            Domain dom = new Domain();
                                            dom.setId(getHashIdGenerator().encodeIds(key));
                                            // Machine and user domains share this cache, so a
                                            // domain first reached through a machine keeps the
                                            // name read from machine_domain_name.
                                            dom.setName(resultSet.getString(processingUsers[0] ? "user_domain_name" : "machine_domain_name"));
                                            return dom;
                                        }
                                    });
    
                    final LoadingCache<Integer, VirtualManagementSystem> vmsCache = CacheBuilder.newBuilder()
                            .build(
                                    new CacheLoader<Integer, VirtualManagementSystem>() {
                                        public VirtualManagementSystem load(Integer key) throws Exception {
                                            VirtualManagementSystem vms = new VirtualManagementSystem();
                                            vms.setId(getHashIdGenerator().encodeIds(key));
                                            vms.setName(resultSet.getString("machine_vms_name"));
                                            return vms;
                                        }
                                    });
                    
                    final LoadingCache<Integer, Machine> machineCache = CacheBuilder.newBuilder()
                            .build(
                                    new CacheLoader<Integer, Machine>() {
                                        public Machine load(Integer key) throws Exception {
                                            Machine m = new Machine();
                                            m.setId(getHashIdGenerator().encodeIds(key));
                                            m.setName(resultSet.getString("machine_name"));
                                            m.setDistinguishedName(resultSet.getString("machine_dn"));
                                            
                                            // A null domain or VMS id, coming from the left outer
                                            // joins, leaves that field unset.
                                            Integer id = (Integer)resultSet.getObject("machine_domain_id");
                                            if (id != null) {
                                                m.setDomain(domainCache.get(id));
                                            }
                                            
                                            id = (Integer)resultSet.getObject("machine_vms_id");
                                            if (id != null) {
                                                m.setOwner(vmsCache.get(id));
                                            }
                                            
                                            Number vmType = (Number)resultSet.getObject("machine_vmtype");
                                            // machine_vmtype is used as an ordinal into VmType. A
                                            // null or out-of-range value, say 7 when VmType has
                                            // fewer than eight constants, only logs a warning and
                                            // skips setVmType.
                                            if (vmType != null && vmType.intValue() >= 0 && vmType.intValue() < VmType.values().length) {
                                                m.setVmType(VmType.values()[vmType.intValue()]);
                                            } else {
                                                getLog().warn("Invalid VM type: {}", vmType);
                                            }
                                            
                                            return m;
                                        }
                                    });
    
                    final LoadingCache<Integer, User> userCache = CacheBuilder.newBuilder()
                            .build(
                                    new CacheLoader<Integer, User>() {
                                        public User load(Integer key) throws Exception {
                                            User u = new User();
                                            u.setId(getHashIdGenerator().encodeIds(key));
                                            u.setName(resultSet.getString("user_name"));
                                            u.setDistinguishedName(resultSet.getString("user_dn"));
                                            
                                            // User domains go through the shared domainCache, and
                                            // processingUsers is true here, so a miss reads
                                            // user_domain_name.
                                            Integer domainId = (Integer)resultSet.getObject("user_domain_id");
                                            if (domainId != null) {
                                                u.setOwner(domainCache.get(domainId));
                                            }
                                            
                                            return u;
                                        }
                                    });
                    
                    List<SearchResult> searchResults = new ArrayList<SearchResult>();
                    SearchResult searchResult = null;
                    try {
                        while (resultSet.next()) {
                            searchResult = new SearchResult();
                            
                            // Every row must carry a machine; a null machine_id aborts the whole
                            // extraction.
                            Integer machineId = (Integer)resultSet.getObject("machine_id");
                            if (machineId == null) {
                                throw new IllegalStateException("Machine ID cannot be null");
                            }
    
                            // The flag is reset on each row before the machine load, so a domain
                            // miss there reads machine_domain_name; it is set to true only when a
                            // user is present.
                            processingUsers[0] = false;
                            searchResult.setMachine(machineCache.get(machineId));
                            
                            // user_id is null when the report had no login or the login's identity
                            // is missing or deleted, and the result then has no user.
                            Integer userId = (Integer)resultSet.getObject("user_id");
                            if (userId != null) {
                                processingUsers[0] = true;
                                searchResult.setUser(userCache.get(userId));
                            }
    
                            searchResult.setLastActiveDate(resultSet.getTimestamp("last_active_time"));
                            // getFloat returns 0 for a SQL null average, so a pair with no UX
                            // scores reports 0.
                            searchResult.setAverageUxScore(resultSet.getFloat("avg_vdi_ux_score"));
                            
                            searchResults.add(searchResult);
                            
                            // Every row carries the same count, and it is stored only while psr's
                            // count is null, so later rows do not overwrite it. With no matching
                            // rows nothing is stored here.
                            if (psr.getTotalRecordCount() == null) {
                                psr.setTotalRecordCount(resultSet.getInt("total_record_count"));
                            }
                        }
                    } catch (ExecutionException e) {
                        // Cache gets wrap checked failures inside a loader, such as an
                        // SQLException reading a column, in ExecutionException; these are rethrown
                        // as a Spring data access failure.
                        throw new DataAccessResourceFailureException("Failed to process search row", e);
                    }
                    
                    return searchResults;
                }
                
            }));
            
            return psr;
        } catch (InterruptedException | ExecutionException e) {
            // Failures from the rollup adjustment are logged with the page id and surfaced as a
            // UiPageException carrying HTTP 500.
            getLog().error("Failed to search, page " + pageId, e);
            throw new UiPageException(Response.Status.INTERNAL_SERVER_ERROR, new TransientDataAccessResourceException("Failed to search, page " + pageId));
        }
    }
    
    /**
     * A new template is built on each call around the data source of the factory's READONLY
     * JdbcTemplate, so searches run on the read-only connection type.
     */
    private NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return new NamedParameterJdbcTemplate(getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).getDataSource());
    }


}
