package com.ralnoro.finserv.common.analysis.tas.responses;

import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNode;

/**
 * The field values tree a transaction analysis server answered a search with.
 */
public class TASSearchResponse extends FVTResponse {

    public TASSearchResponse(RootFieldValuesTreeNode node) {
        super(node);
    }
}
