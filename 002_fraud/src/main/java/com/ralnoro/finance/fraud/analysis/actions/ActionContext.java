/*
 * Holds the mutable state of one search or indexing request: query strings, requested output field
 * groups, database type, schema and index names, scope, risk flag, result limit, time offset and
 * period, a request body and a row to index. Callers fill it through setters or, for HTTP
 * requests, from URI query parameters decoded by the static helpers getParams, getSchema and
 * getIndexName. The name setters store upper case and ignore null, so a later null never clears an
 * earlier value; the lower-case getters convert back on each call.
 */
package com.ralnoro.finance.fraud.analysis.actions;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

/**
 * Context that maintains the query state.
 */
public class ActionContext {
    /**
     * Starts empty; setQuery can replace it with any list, including null, and addQuery then
     * recreates it.
     */
    private List<String> queries;
    /**
     * Each element is one group of field names, such as one comma-split "fields" parameter;
     * addOutcomes never adds a null or empty group.
     */
    private List<String[]> outcomesList;
    private String dbType;
    private String schemaName;
    private String indexName;
    private Set<String> inclusionFields;
    private String scope;
    /**
     * Null until setRisk is called; setRisk turns any text other than a case-insensitive "true"
     * into false.
     */
    private Boolean risk;
    /**
     * Stays 0 until setLimit runs.
     */
    private int limit;
    private Long tsOffset;
    private String tsPeriod;
    private SearchPayloadDTO body;
    private IndexableMap indexableMap;

    public ActionContext() {
        outcomesList = new ArrayList<>();
        queries = new ArrayList<>();
    }

    public List<String> getQueries() {
        return this.queries;
    }

    /**
     * Mutates the stored list: when it is empty, the default becomes a real query entry, so later
     * calls to getQueries() also see it.
     */
    public List<String> getQueries(String defaultValue) {
        if (this.queries.isEmpty()) {
            this.queries.add(defaultValue);
        }
        return this.queries;
    }

    /**
     * Adds the trimmed query; null queries are ignored.
     *
     * @param query
     */
    public void addQuery(String query) {
        if (this.queries == null) {
            this.queries = new ArrayList<>();
        }
        if (query != null) {
            this.queries.add(query.trim());
        }
    }

    public void setQuery(List<String> query) {
        this.queries = query;
    }

    public List<String[]> getOutcomes() {
        return this.outcomesList;
    }

    /**
     * Flattens every stored group into one set, dropping duplicates and order; groups [a,b] and
     * [b,c] give {a,b,c}. Null or empty groups are skipped, and a null list yields an empty set.
     */
    public Set<String> getOutcomeSet() {
        Set<String> outcomeSet = new HashSet<>();
        if (this.outcomesList != null && !this.outcomesList.isEmpty()) {
            for (int i = 0; i < this.outcomesList.size(); i++) {
                String[] strArr = this.outcomesList.get(i);
                if (strArr != null && strArr.length > 0) {
                    outcomeSet.addAll(Arrays.asList(strArr));
                }
            }
        }
        return outcomeSet;
    }

    public void addOutcomes(String[] outcomes) {
        if (this.outcomesList == null) {
            this.outcomesList = new ArrayList<>();
        }
        if (outcomes != null && outcomes.length > 0) {
            this.outcomesList.add(outcomes);
        }
    }

    public void setOutcomes(List<String[]> outcomes) {
        this.outcomesList = outcomes;
    }

    public String getSchemaNameLowerCase() {
        String ret = schemaName;
        if (ret != null) {
            ret = ret.toLowerCase();
        }
        return ret;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    /**
     * Stores upper case, so "fraud" is kept as "FRAUD" and getSchemaNameLowerCase returns "fraud";
     * null leaves the previous value in place.
     */
    public void setSchemaName(String schemaName) {
        if (schemaName != null) {
            this.schemaName = schemaName.toUpperCase();
        }
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexNameLowerCase() {
        return indexName == null ? null : indexName.toLowerCase();
    }

    /**
     * Same rule as setSchemaName: the upper-case form is stored and null is ignored.
     */
    public void setIndexName(String indexName) {
        if (indexName != null) {
            this.indexName = indexName.toUpperCase();
        }
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Also stored upper case; null keeps the previous type.
     */
    public void setDbType(String dbType) {
        if (dbType != null) {
            this.dbType = dbType.toUpperCase();
        }
    }

    @Override
    public String toString() {
        return "ActionContext:" + "queries=" + queries + ", outcomesList=" + outcomesList + ", dbType=" + dbType + ", schemaName=" + schemaName + ", indexName=" + indexName;
    }

    public void setInclusionFields(Set<String> inclusionFields) {
        this.inclusionFields = inclusionFields;
    }

    public Set<String> getInclusionFields() {
        return inclusionFields;
    }

    /**
     * @return the scope
     */
    public String getScope() {
        return scope;
    }

    /**
     * @param scope the scope to set
     */
    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * @param risk
     */
    public void setRisk(String risk) {
        // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or null give
        // false, never null.
        this.risk = Boolean.valueOf(risk);
    }

    /**
     * @return the risk
     */
    public Boolean getRisk() {
        return risk;
    }

    /**
     * The class argument only selects this overload; a new Scope is built from the stored text on
     * each call, or null is returned when no scope was set.
     */
    public Scope getScope(Class<Scope> scopeClass) {
        Scope ret = null;
        if (this.scope != null) {
            ret = new Scope(this.scope);
        }
        return ret;
    }

    /**
     * @param limit the limit to set; the default is used when null or empty
     * @param defaultValue
     */
    public void setLimit(String limit, int defaultValue) {
        // Integer.parseInt throws NumberFormatException for non-numeric text such as "ten"; only
        // null or "" fall back to the default.
        if (limit != null && !limit.isEmpty()) {
            this.limit = Integer.parseInt(limit);
        } else {
            this.limit = defaultValue;
        }
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @param tsOffset the tsOffset to set; the default is used when null or empty
     * @param defaultValue
     */
    public void setTsOffset(String tsOffset, Long defaultValue) {
        // Long.valueOf throws NumberFormatException on bad text; a null default clears any earlier
        // offset.
        if (tsOffset != null && !tsOffset.isEmpty()) {
            this.tsOffset = Long.valueOf(tsOffset);
        } else {
            this.tsOffset = defaultValue;
        }
    }

    /**
     * @return the tsOffset
     */
    public Long getTsOffset() {
        return tsOffset;
    }

    /**
     * @param tsPeriod
     */
    public void setTsPeriod(String tsPeriod) {
        this.tsPeriod = tsPeriod;
    }

    /**
     * @return the tsPeriod
     */
    public String getTsPeriod() {
        return this.tsPeriod;
    }

    /**
     * @param body
     */
    public void setBody(SearchPayloadDTO body) {
        this.body = body;
    }

    /**
     * @return the body
     */
    public SearchPayloadDTO getBody() {
        return body;
    }

    /**
     * A row to index, as the RTM connector received it.
     */
    public IndexableMap getIndexableMap() {
        return indexableMap;
    }

    public void setIndexableMap(IndexableMap indexableMap) {
        this.indexableMap = indexableMap;
    }

    /**
     * Retrieves query parameters from GET request.
     *
     * @param uri
     * @return
     */
    public static Map<String, List<String>> getParams(URI uri) {
        // Netty decodes the URI's query string into a map from name to a list of values, keeping
        // repeated values in order: "?q=a&q=b" gives q=[a, b].
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        return queryStringDecoder.parameters();
    }

    /**
     * Attempts to extract search schema name from request params.
     *
     * @param uri
     * @return
     */
    public static @CheckForNull
    String getSchema(URI uri) {
        String ret = null;
        Map<String, List<String>> params = getParams(uri);

        List<String> schemaNames = params.get("schema");

        if (schemaNames != null) {
            // Keeps the last value, so "?schema=a&schema=b" returns "b"; without a schema
            // parameter the result is null.
            for (String schemaName : schemaNames) {
                ret = schemaName;
            }
        }

        return ret;
    }

    /**
     * Attempts to extract the index name, the last "name" parameter, from request params.
     *
     * @param uri
     * @return
     */
    public static @CheckForNull
    String getIndexName(URI uri) {
        List<String> indexNames = getParams(uri).get("name");
        // As in getSchema, the last value wins; a missing or empty list yields null.
        return indexNames == null || indexNames.isEmpty() ? null : indexNames.get(indexNames.size() - 1);
    }
}
