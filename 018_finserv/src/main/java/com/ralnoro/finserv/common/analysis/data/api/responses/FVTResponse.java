package com.ralnoro.finserv.common.analysis.data.api.responses;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNode;

import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The field values tree a search answered with.
 */
public class FVTResponse {
    private static final String ALL = "*";
    private final RootFieldValuesTreeNode node;

    public FVTResponse(RootFieldValuesTreeNode node) {
        this.node = node;
    }

    public static FVTResponse generateEmptyResponse(FVTSearchRequest request) {
        return new FVTResponse(new RootFieldValuesTreeNode());
    }

    public RootFieldValuesTreeNode getNode() {
        return node;
    }

    /**
     * The tree under the query it answers ("*" for no query).
     */
    public Map<String, FieldValuesTreeNode> getResult(String query) {
        Map<String, FieldValuesTreeNode> ret = new LinkedHashMap<String, FieldValuesTreeNode>();
        ret.put(query == null ? ALL : query, node);
        return ret;
    }

    /** The tree under the key given (the query as a URI encodes it). */
    public Map<String, FieldValuesTreeNode> getMapResult(String key) {
        return getResult(key);
    }

    /** The keys of the first limit documents found. */
    public List<TransactionUniqueKey> getTransactionUniqueKeys(int limit) {
        List<TransactionUniqueKey> ret = new ArrayList<TransactionUniqueKey>();
        for (Map<String, String> item : node.getItems()) {
            TransactionUniqueKey key = TransactionUniqueKey.valueOf(item);
            if (key != null && ret.size() < limit) {
                ret.add(key);
            }
        }
        return ret;
    }
}
