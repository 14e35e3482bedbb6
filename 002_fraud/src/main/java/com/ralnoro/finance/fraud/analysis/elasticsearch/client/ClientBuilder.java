package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import org.elasticsearch.common.settings.Settings;

/**
 * Collects the settings of a client: the cluster's (cluster.name, host, port, sniff,
 * client.transport.*) and the bulk ones (max_actions_per_request, max_concurrent_requests,
 * max_volume_per_request, flush_interval).
 */
public class ClientBuilder {
	private final Settings.Builder settings = Settings.settingsBuilder();

	public static ClientBuilder builder() {
		return new ClientBuilder();
	}

	public ClientBuilder put(Settings values) {
		settings.put(values);
		return this;
	}

	public ClientBuilder put(String key, Object value) {
		settings.put(key, String.valueOf(value));
		return this;
	}

	public ClientAPI toBulkTransportClient() {
		return new BulkTransportClient(settings.build());
	}
}
