package com.ralnoro.finance.fraud.engine.python;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * Settings for the Python process pool. Each field has a default, and a setter can replace it
 * before the pool starts.
 */
public class PythonConfig {

	protected final String name;
	protected String logDir = " "; 
    protected final PythonProcessBuilder processBuilder;

    /** the number of python processes to start - default is 1 */
    protected int startCount = 1;
    
    /** times to restart the python processes if they terminate - default is 5 */
    protected int restartCount = 5;

    /** the python listener queue size - default is startCount + 2 */
    protected int queueSize = startCount+2;

    /** the tcp port to listen on for python connections - default is 3978 */
    protected int serverPort = 3978;    
	
    /** time in ms to wait for a message from the python component - default is 2000ms */
    protected int socketTimeoutMillis = ((int)TimeUnit.SECONDS.toMillis(2));

    /** time in ms to wait for python to score the transaction - default is 1000ms */
    protected long pythonTimeoutMillis = TimeUnit.SECONDS.toMillis(1);

    protected long stopPythonWaitMillis = TimeUnit.SECONDS.toMillis(2);

    protected long redeployPythonWaitMillis = TimeUnit.SECONDS.toMillis(2);

    /**
     * Stored in nanoseconds. setAwaitReplyMillis converts milliseconds into this field.
     */
    long awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(100);
    

    public PythonConfig()
    {
    	this("Python");	
    }
    
	public void setStartCount( int cnt )
	{
		if (this.queueSize == this.startCount + 2)
			this.queueSize = cnt + 2;
		this.startCount = cnt;
	}
	public void setRestartCount( int cnt )
	{
		this.restartCount = cnt;
	}
	public void setQueueSize( int cnt )		
	{
		this.queueSize = cnt;
	}
		
	public void setServerPort( int port )
	{
		this.serverPort = port;
	}
	
	public void setsocketTimeoutMillis( int socketTimeout )
	{
		this.socketTimeoutMillis = socketTimeout;
	}
	
	public void setpythonTimeoutMillis( long pythonTimeout )
	{
		this.pythonTimeoutMillis = pythonTimeout;
	}
	
	public void setRedeployPythonWaitMillis( int redeployPythonWait )
	{
		this.redeployPythonWaitMillis = redeployPythonWait;
	}
	
	public void setStopPythonWaitMillis( int stopPythonWait )
	{
		this.stopPythonWaitMillis = stopPythonWait;
	}
	public void setlogDir(String dir)
	{
		// Makes sure the path ends in exactly one added slash: "logs" becomes "logs/", and "logs/"
		// is kept as is. A null dir throws NullPointerException.
		this.logDir = dir +  (dir.endsWith("/") ? "" : "/");
	}
    @ConstructorProperties({ "name" })
    public PythonConfig(String name)
    {
        this.name = name;
        // Each config owns its own builder, and getProcessBuilder hands out that same instance.
        this.processBuilder = new PythonProcessBuilder();
    }
    
    public void setAwaitReplyMillis(long millis)
    {
        // Milliseconds are converted to nanoseconds, so 100 becomes 100,000,000.
        this.awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public PythonProcessBuilder getProcessBuilder()
    {
        return this.processBuilder;
    }
    
    @Override
    public String toString()
    {
    	return " configuration: "
		+ "Log directory="               + logDir 
		+ ", Process count="  	         + startCount 
		+ ", Restart count="  	         + restartCount 
		+ ", Queue size="   	         + queueSize 
		+ ", Server port="   	         + serverPort 				
		+ ", Socket timeout(ms)="        + socketTimeoutMillis 
		+ ", Python timeout(ms)="          + pythonTimeoutMillis
		+ ", Python stop wait(ms)="     + stopPythonWaitMillis 
		+ ", Python redeploy wait(ms)=" + redeployPythonWaitMillis;
    }
}
