/*
 * Sends requests to the server named in ClientConfig, resolving each path against its base URI.
 * post writes a JSON body through a SearchRequestJsonWriter and get sends none; both go through
 * call, which opens the connection, checks the status, hands the response stream to an
 * AggregateJsonResponseHandler and disconnects. IO failures come out as UncheckedIOException.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.SearchRequestJsonWriter;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Calls an Elasticsearch server's REST API over HTTP, one connection a call.
 */
public class ElasticSearchClient {
    private final ClientConfig config;

    public ElasticSearchClient(ClientConfig config) {
        this.config = config;
    }

    /**
     * POSTs the request's JSON body to the path (e.g. "/fmcore-*\/_search/") and reads the answer.
     */
    public <T> T post(SearchRequestJsonWriter writer, AggregateJsonResponseHandler<T> handler, String path) {
        return call("POST", writer, handler, path);
    }

    public <T> T get(AggregateJsonResponseHandler<T> handler, String path) {
        return call("GET", null, handler, path);
    }

    /**
     * An answer other than 2xx fails with the server's status and body.
     */
    private <T> T call(String method, SearchRequestJsonWriter writer, AggregateJsonResponseHandler<T> handler, String path) {
        HttpURLConnection conn = null;
        try {
            // URI resolution means a path starting with "/" replaces the base URI's whole path,
            // while a relative one is appended to the base's directory.
            conn = (HttpURLConnection) config.getURI().resolve(path).toURL().openConnection();
            conn.setRequestMethod(method);
            if (writer != null) {
                // Output must be enabled before getOutputStream; the body is written and its
                // stream closed before getResponseCode reads the answer.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    writer.write(out);
                }
            }
            int status = conn.getResponseCode();
            // Integer division keeps only the hundreds digit, so 200 and 204 pass while 301, 404
            // and 500 fail.
            if (status / 100 != 2) {
                // read turns a null error stream into an empty string, so the message then ends
                // after the status.
                throw new IOException(method + " " + path + ": " + status + " " + read(conn.getErrorStream()));
            }
            try (InputStream in = conn.getInputStream()) {
                // The handler reads the body while the stream is open; the try closes it before
                // disconnect runs.
                return handler.handle(in);
            }
        } catch (IOException e) {
            // Wrapped so post and get throw no checked exceptions; IOExceptions from the writer
            // and the handler are wrapped the same way.
            throw new UncheckedIOException(e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure, after the streams are closed.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream body = in) {
            body.transferTo(out);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Each call closes its own connection; nothing stays open.
     */
    public void close() {
    }
}
