/*
 * Sends GET requests to routes under one server URI and hands each response body to a JSON parser
 * through an AggregateJsonResponseHandler. search and facets both go through get with the MAP
 * parser, which reads the top-level JSON object into an ordered map. get builds the query string
 * from the parameters that have a value, opens a new connection per call and disconnects it in
 * finally. I/O failures are wrapped in TASClientException naming server and route, while URL and
 * URI syntax errors reach the caller unchanged.
 */
package com.ralnoro.finserv.common.tas;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.type.TypeReference;

/**
 * Asks the transaction analysis server's HTTP routes: the parameters are given as name and
 * value pairs, the answer is its JSON.
 */
public class TASClient {
    private final URI server;

    public TASClient(String server) {
        this.server = URI.create(server);
    }

    /** The hits of each query: {query: {"items": [stored fields]}}. */
    public Map<String, ?> search(Map<String, String> params) throws TASClientException, MalformedURLException, URISyntaxException {
        return get("/search", params, MAP);
    }

    /** The facet counts of each query: {query: tree}. */
    @SuppressWarnings("unchecked")
    public Map<String, String> facets(Map<String, String> params) throws TASClientException, MalformedURLException, URISyntaxException {
        // The cast goes through Map<String, ?> because Java does not allow a direct cast from
        // Map<String, Object> to Map<String, String>; the values themselves are not checked.
        return (Map<String, String>) (Map<String, ?>) get("/facets", params, MAP);
    }

    private static final ResponseJsonParser<Map<String, Object>> MAP = new ResponseJsonParser<Map<String, Object>>() {
        @Override
        public Map<String, Object> parse(JsonParser jp) throws IOException {
            // LinkedHashMap keeps the keys in the order the JSON gives them; the anonymous
            // TypeReference subclass carries the generic type to the parser at runtime.
            return jp.readValueAs(new TypeReference<LinkedHashMap<String, Object>>() {
            });
        }
    };

    /**
     * GETs the route with the parameters that have a value; an empty answer is null.
     */
    public <T> T get(String route, Map<String, String> params, ResponseJsonParser<T> parser)
            throws TASClientException, MalformedURLException, URISyntaxException {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    // Keys are not encoded, values are; {"q": "a b", "rows": null, "start": "0"}
                    // gives "?q=a+b&start=0", in the map's iteration order.
                    query.append(query.length() == 0 ? '?' : '&').append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URI(server + route + query).toURL().openConnection();
            try (InputStream in = conn.getInputStream()) {
                // HttpURLConnection throws IOException here for error statuses; a length of 0
                // gives null, while an unknown length (-1) is still parsed.
                return conn.getContentLength() == 0 ? null : new AggregateJsonResponseHandler<T>(parser).handle(in);
            }
        } catch (MalformedURLException | URISyntaxException e) {
            // MalformedURLException is an IOException, so this catch must come first or it would
            // be wrapped below.
            throw e;
        } catch (IOException e) {
            throw new TASClientException(server + route + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
