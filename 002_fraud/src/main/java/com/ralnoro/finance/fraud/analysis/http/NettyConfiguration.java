/*
 * Configuration type for the Netty HTTP connector; it supplies no default schema name and does no
 * setup in init.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.components.BaseConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * configuration of the Netty HTTP connector
 */
@Component
@ComponentScan
public class NettyConfiguration extends BaseConfiguration {

	private static final long serialVersionUID = 6557069796428700086L;
	
	@Override
	public String getDefaultSchemaName() {
		return null;
	}
	
	@Override
	public void init() {
	}

}
