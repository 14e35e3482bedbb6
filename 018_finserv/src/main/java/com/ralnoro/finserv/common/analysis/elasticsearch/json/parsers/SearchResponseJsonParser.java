/*
 * Walks the answer token by token from where the parser stands to the end of the input. It
 * remembers the last field name, so a string under _scroll_id becomes the scroll id and an object
 * under hits goes to HitsJsonParser; other tokens are skipped.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;
import com.ralnoro.finserv.common.analysis.elasticsearch.responses.ScrollResponse;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A search answer as its hits and scroll id.
 */
public final class SearchResponseJsonParser extends ResponseJsonParser<ScrollResponse> {
    private final SearchRequest request;

    public SearchResponseJsonParser(SearchRequest request) {
        this.request = request;
    }

    @Override
    public ScrollResponse parse(JsonParser jp) throws IOException {
        // An empty page with total 0 is returned when the answer has no hits object; the scroll id
        // then likewise stays null.
        HitsPage hits = new HitsPage(0);
        String scrollId = null;
        String fieldName = null;
        // Ends when nextToken passes the end of input and no token is current; the parser must
        // already stand on a token, or nothing is read.
        while (jp.hasCurrentToken()) {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                fieldName = jp.getCurrentName();
            } else if (jp.getCurrentToken() == JsonToken.VALUE_STRING && "_scroll_id".equals(fieldName)) {
                scrollId = jp.getText();
            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT && "hits".equals(fieldName)) {
                // HitsJsonParser leaves the parser on the hits object's end, so the next nextToken
                // moves past it instead of into its fields.
                hits = HitsJsonParser.parse(jp);
            }
            jp.nextToken();
        }
        return new ScrollResponse(hits, scrollId);
    }
}
