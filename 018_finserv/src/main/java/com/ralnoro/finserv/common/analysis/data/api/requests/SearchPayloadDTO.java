package com.ralnoro.finserv.common.analysis.data.api.requests;

/**
 * The JSON body of a search or facet request, handed on to the index that answers it.
 */
public class SearchPayloadDTO {
}
