/*
 * Base for server components that share one application, one initializer and one analysis
 * configuration bean, which is looked up from the initializer by class at construction. init must
 * run before the schema registry is used. It initializes the configuration bean, registers the
 * wildcard field type and creates the server data directory. Subclasses implement startUp and stop
 * and report their running state through the active flag.
 */
package com.ralnoro.finance.fraud.analysis.components;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.sql.Types;
import java.util.List;

public abstract class ASComponent {
	private final Application app;
	private final ApplicationInitializer ai;
	private BaseConfiguration analysisConfig;
	private final boolean allConnectorsRunning;
    private final ConnectorType connectorType;
    private final List<AbstractAction> actions;
    /**
     * volatile so that isActive, called from other threads, sees the latest value set by setActive
     * without locking.
     */
    private volatile boolean active = false;

    public ASComponent(final ApplicationInitializer ai, final boolean allConnectorsRunning, 
    		Class<? extends BaseConfiguration> analysisConfigClass, ConnectorType connectorType, List<AbstractAction> actions) {
    	this.ai = ai;
    	this.allConnectorsRunning = allConnectorsRunning;
    	this.connectorType = connectorType;
    	this.actions = actions;
    	
    	this.app = ai.getApplication();
    	// The bean is fetched once. Its init runs later in init, not here.
    	this.analysisConfig = ai.getBean(analysisConfigClass);
	}
    
    protected ConnectorType getConnectorType() {
    	return this.connectorType;
    }
    
	protected boolean allConnectorsRunning() {
		return this.allConnectorsRunning;
	}
	
	protected TxDAO getTxDAO() {
	    return app.getTxDAO();
	}

	protected BaseConfiguration getAnalysisConfiguration() {
		return this.analysisConfig;
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends BaseConfiguration> T getAnalysisConfiguration(Class<T> returnType) {
		assert (returnType != null);
		// Unchecked cast. A configuration of another type fails with ClassCastException where the
		// caller assigns the result.
		return (T) getAnalysisConfiguration();
	}
	
	protected ApplicationInitializer getInitializer() {
		return this.ai;
	}
	
	protected Application getApplication() {
		return this.app;
	}
	
	protected List<AbstractAction> getActions() {
		return this.actions;
	}
	
	protected void init() throws ASComponentException {
		/*We must initialise the bean first*/
		analysisConfig.init();
		
		// The registry is read only after the bean's init has run. A null registry here would make
		// the next line throw NullPointerException.
		SchemaRegistry registry = getAnalysisConfiguration().getRegistry();
		
		/* add a wild card field type */
		registry.registerFieldType(new SchemaField(BaseConfiguration.WILDCARD, Types.VARCHAR, String.class, false, true));
		
		/* create the server data directory if missing */
		analysisConfig.mkServerDataPath();
	}
    
    public abstract void startUp() throws ASComponentException;
    public abstract void stop();
    
    public boolean isEnabled(ConnectorType type) {
    	// A configured "*" enables every connector type.
    	return analysisConfig.isConnectorTypeEnabled(type);
    }
    
    public boolean isActive() {
    	return this.active;
    }
    
    protected void setActive(boolean active) {
    	this.active = active;
    }
}
