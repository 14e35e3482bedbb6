package com.ralnoro.finserv.common.analysis;

import java.net.URI;

/**
 * Where a search server answers: its base URI (scheme, host and port).
 */
public class ClientConfig {
    private final URI uri;

    public ClientConfig(String uri) {
        this.uri = URI.create(uri);
    }

    public URI getURI() {
        return uri;
    }
}
