/*
 * Reads the whole hits object into a tree at once, so the caller's parser ends on its closing
 * brace. It then builds a HitsPage with the total and one Hit per element of the inner array.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.ralnoro.finserv.common.analysis.data.model.search.Hit;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The "hits" object of a search answer; the parser stands on its start and is left on its end.
 */
public final class HitsJsonParser {
    /**
     * One shared mapper turns each _source object into a map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HitsJsonParser() {
    }

    public static HitsPage parse(JsonParser jp) throws IOException {
        JsonNode hits = jp.readValueAsTree();
        // path returns a missing node instead of null, so a missing total reads as 0, and a total
        // that is an object rather than a number also reads as 0.
        HitsPage page = new HitsPage(hits.path("total").asLong());
        for (JsonNode hit : hits.path("hits")) {
            // A hit without _source gets a null map, not an empty one.
            Map<String, Object> source = hit.has("_source")
                    ? MAPPER.<Map<String, Object>> readValue(hit.get("_source"), new TypeReference<Map<String, Object>>() {
                    })
                    : null;
            page.getHits().add(new Hit(hit.path("_index").asText(), hit.path("_id").asText(), source));
        }
        return page;
    }
}
