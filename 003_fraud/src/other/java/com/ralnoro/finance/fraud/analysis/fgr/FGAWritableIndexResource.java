/*
 * A writable Elasticsearch index resource that pins its connection host to the loopback address,
 * for use with the embedded node.
 */
package com.ralnoro.finance.fraud.analysis.fgr;

import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;

import java.io.Serializable;

public class FGAWritableIndexResource<V, PK extends Serializable> 
		extends ESWritableIndexResource<V, PK> {
	private final ExploreConfigurable cfg;
	public FGAWritableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> cls) {
		super(schemaName, name, config, cls);
	    // enforce local host connect for native embedded
	    cfg = (ExploreConfigurable) config;
	    cfg.setHost("127.0.0.1");
	}
}
