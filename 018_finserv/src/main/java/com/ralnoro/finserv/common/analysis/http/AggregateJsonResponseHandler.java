package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Turns the whole body of an HTTP answer into one response, through its JSON parser. The parser
 * may read any object of the answer as a tree.
 */
public class AggregateJsonResponseHandler<T> {
    private static final MappingJsonFactory JSON = new MappingJsonFactory();
    private final ResponseJsonParser<T> parser;

    public AggregateJsonResponseHandler(ResponseJsonParser<T> parser) {
        this.parser = parser;
    }

    public T handle(InputStream body) throws IOException {
        try (JsonParser jp = JSON.createJsonParser(body)) {
            jp.nextToken();
            return parser.parse(jp);
        }
    }
}
