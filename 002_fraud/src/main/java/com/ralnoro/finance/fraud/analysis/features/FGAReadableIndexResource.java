/*
 * Read-side Elasticsearch index resource for feature generation that always points its
 * configuration at the loopback host 127.0.0.1. The configuration passed in must be an
 * ExploreConfigurable, or the cast in the constructor throws ClassCastException.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;

import java.io.Serializable;

public class FGAReadableIndexResource<V, PK extends Serializable> extends
		ESReadableIndexResource<V, PK> {

	private final ExploreConfigurable cfg;
	
	public FGAReadableIndexResource(String schemaName, String name,
			IndexConfiguration config, Class<V> cls) {
		super(schemaName, name, config, cls);
		this.cfg = (ExploreConfigurable)config;
		cfg.setHost("127.0.0.1");
	}

}
