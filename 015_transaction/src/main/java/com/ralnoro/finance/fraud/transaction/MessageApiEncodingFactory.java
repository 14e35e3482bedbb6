/*
 * Keeps one MessageApiEncoding per API version string and encoding in a single process-wide
 * default instance. computeIfAbsent builds each entry on its first request, so concurrent callers
 * share one instance per key. Subclasses can override create.
 */
package com.ralnoro.finance.fraud.transaction;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one MessageApiEncoding per API and encoding.
 */
public class MessageApiEncodingFactory {
	private static final MessageApiEncodingFactory DEFAULT = new MessageApiEncodingFactory();

	private final ConcurrentHashMap<String, MessageApiEncoding> cache = new ConcurrentHashMap<String, MessageApiEncoding>();

	public static MessageApiEncodingFactory getDefault() {
		return DEFAULT;
	}

	public MessageApiEncoding get(MessageAPI api, Encoding encoding) {
		return cache.computeIfAbsent(api.getVersionString() + "-" + encoding, k -> create(api, encoding));
	}

	protected MessageApiEncoding create(MessageAPI api, Encoding encoding) {
		return new MessageApiEncoding(api, encoding);
	}
}
