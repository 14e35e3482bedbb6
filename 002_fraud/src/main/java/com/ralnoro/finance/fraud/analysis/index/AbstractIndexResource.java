package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;

/**
 * What every index resource knows: its schema, its name, the configuration of its back end and
 * the type of its values.
 */
public abstract class AbstractIndexResource<V, PK extends Serializable> implements IndexResource<V, PK> {
	private final String schemaName;
	private final String name;
	private final IndexConfiguration config;
	private final Class<V> type;

	protected AbstractIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		this.schemaName = schemaName;
		this.name = name;
		this.config = config;
		this.type = type;
	}

	@Override
	public String getSchemaName() {
		return schemaName;
	}

	@Override
	public String getName() {
		return name;
	}

	public IndexConfiguration getIndexConfiguration() {
		return config;
	}

	public Class<V> getType() {
		return type;
	}
}
