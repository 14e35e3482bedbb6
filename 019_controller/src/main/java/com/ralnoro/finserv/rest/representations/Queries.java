package com.ralnoro.finserv.rest.representations;

import com.ralnoro.finserv.creditfraud.common.util.Constants;

import java.util.LinkedHashMap;

/**
 * The parameters of a request to the transaction analysis server: q, fields, name (the index),
 * schema, scope and risk.
 */
public class Queries extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /** The query of the fraud transactions. */
    public static final String FRAUD_INDICATOR = Constants.FRAUD_INDICATOR_FIELD + ":" + Constants.FRAUD_INDICATOR_VALUE;

    /** The query, limited to the fraud transactions. */
    public static String fraud(String q) {
        return q != null && !q.trim().isEmpty() ? "(" + q + ") AND " + FRAUD_INDICATOR : FRAUD_INDICATOR;
    }

    /**
     * The given queries (new ones when null) with these values.
     */
    public static Queries valueOf(Queries queries, String q, String fields, String index, String schema, String scope,
            boolean risk) {
        Queries ret = queries == null ? new Queries() : queries;
        ret.put("q", q);
        ret.put("fields", fields);
        ret.put("name", index);
        ret.put("schema", schema);
        ret.put("scope", scope);
        ret.put("risk", String.valueOf(risk));
        return ret;
    }
}
