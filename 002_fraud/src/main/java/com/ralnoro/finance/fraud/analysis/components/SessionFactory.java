/*
 * Holds a base configuration, set once at construction, that subclasses read through
 * getConfiguration.
 */
package com.ralnoro.finance.fraud.analysis.components;

public abstract class SessionFactory  {

    private final BaseConfiguration config;
    
    public SessionFactory(BaseConfiguration config) {
        this.config = config;
        
    }
    
    public BaseConfiguration getConfiguration(){
    	return this.config;
    }

}
