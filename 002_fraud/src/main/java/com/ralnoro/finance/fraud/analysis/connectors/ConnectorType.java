/*
 * Lists the connector kinds, each pairing a short command-line name with a schema directory name,
 * and converts a short name back to its constant.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

import java.io.File;

public enum ConnectorType {
	/**
	 * RULES and CORE share the FMCORE schema; ALL_CLIENTS has no schema name, so getSchemaDir on
	 * it passes a null child to File, which throws NullPointerException.
	 */
	ALL_CLIENTS("*",null), ELASTICSEARCH_CLIENT("esc","ESDB"),LUCENE_CLIENT("native","TASDB_0"), VIYA_CLIENT("viyac","VIYADB"),FGR_NATIVE_ES_CLIENT("fgrc","FGDB"),NETTY_REST_MODULE("http","REST"),REDIS_CLIENT("redis","RDB"),RULES("fmcore.rules","FMCORE"),CORE("core","FMCORE"),NETTY_RTM_MODULE("rtm","RTM");
	
	private final String type;
	private final String schemaName;
	
	
	ConnectorType(String type,String schemaName) {
		this.type = type; 
		this.schemaName = schemaName;
	}
	
	public String typeName() {
		return type;
	} 

	public String schemaName() {
		return schemaName;
	}

	/**
	 * Prefixes the short name with a dash, e.g. REDIS_CLIENT gives -redis.
	 */
	public String getOption() {
		return "-" + type;
	}
	
	public File getSchemaDir(String serverDataPath) {
		return new File(serverDataPath, schemaName);
	}
	
	/**
	 * Every constant's short name has a case here; any other string throws
	 * IllegalArgumentException carrying the input, and a null val throws NullPointerException from
	 * the string switch.
	 */
	public static ConnectorType value(String val) {
		ConnectorType ret;
		switch (val) {
		case "esc":
			ret = ELASTICSEARCH_CLIENT;
			break;
		case "fgrc":
			ret = FGR_NATIVE_ES_CLIENT;
			break;
		case "native":
			ret = LUCENE_CLIENT;
			break;
		case "viyac":
			ret = VIYA_CLIENT;
			break;
		case "redis":
			ret = REDIS_CLIENT;
			break;
		case "http":
			ret = NETTY_REST_MODULE;
			break;
		case "fmcore.rules":
			ret = RULES;
			break;
		case "core":
			ret = CORE;
			break;
		case "rtm":
			ret = NETTY_RTM_MODULE;
			break;
		case "*":
			ret = ALL_CLIENTS;
			break;
		default:
			throw new IllegalArgumentException(val);
		}
		return ret;
	}
}
