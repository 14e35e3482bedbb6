package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a server's JSON answer into a response; the parser stands on the answer's first token.
 */
public abstract class ResponseJsonParser<T> {

    public abstract T parse(JsonParser jp) throws IOException;
}
