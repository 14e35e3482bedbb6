package com.ralnoro.finserv.common.analysis.data.api.responses;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNode;

import java.util.LinkedHashMap;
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
}
