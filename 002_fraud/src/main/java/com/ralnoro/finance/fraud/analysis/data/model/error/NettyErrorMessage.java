/*
 * Builds an HTTP error body for JSON output. Each public constructor records the status code and
 * its text, and chains to the private constructor, which stamps the nested error with the current
 * time in epoch milliseconds. The code is kept only to rebuild the Netty status. The status text
 * and the nested error are serialized, and empty values are dropped.
 */
package com.ralnoro.finance.fraud.analysis.data.model.error;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.LocalDateTime;

@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
public class NettyErrorMessage implements Serializable
{

	private static final long serialVersionUID = -8789163732550223294L;

	/**
	 * Hidden from JSON. getHttpResponseStatus rebuilds the status object from this code, and
	 * setStatus does not change it.
	 */
	@JsonIgnore
	private int statusValue;
	
	private String status;

	/**
	 * Created eagerly so every constructor can fill it in; setError can replace it later.
	 */
	private Error error = new Error();

	@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
	private static final class Error implements Serializable
	{
		private static final long serialVersionUID = 4938600998602025799L;

		private long timestamp;
		private String message;
		private String debugMessage;

		public long getTimestamp()
		{
			return timestamp;
		}

		public void setTimestamp( long timestamp )
		{
			this.timestamp = timestamp;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage( String message )
		{
			this.message = message;
		}

		public String getDebugMessage()
		{
			return debugMessage;
		}

		public void setDebugMessage( String debugMessage )
		{
			this.debugMessage = debugMessage;
		}

	}

	private NettyErrorMessage()
	{
		super();
		this.error.setTimestamp( LocalDateTime.now().toDate().getTime() );
	}
	
	public NettyErrorMessage( HttpResponseStatus status )
	{
		this();
		this.statusValue = status.code();
		this.status = status.toString();
	}
	
	/**
	 * Sets a generic message and takes the detail from the throwable's localized message, so ex
	 * must not be null here.
	 */
	public NettyErrorMessage( HttpResponseStatus status, Throwable ex )
	{
		this();
		this.statusValue = status.code();
		this.status = status.toString();
		this.error.setMessage( "Unexpected error" );
		this.error.setDebugMessage( ex.getLocalizedMessage() );
	}

	/**
	 * Unlike the two-argument form, ex may be null. In that case only the caller's message is set,
	 * and the empty debug message is left out of the JSON.
	 */
	public NettyErrorMessage( HttpResponseStatus status, String message, Throwable ex )
	{
		this();
		this.statusValue = status.code();
		this.status = status.toString();
		this.error.setMessage( message );
		if( ex != null )
		{
			this.error.setDebugMessage( ex.getMessage() );
		}
	}

	@JsonIgnore
	public HttpResponseStatus getHttpResponseStatus() {
		return HttpResponseStatus.valueOf(statusValue);
	}
	

	public String getStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public Error getError()
	{
		return error;
	}

	public void setError( Error error )
	{
		this.error = error;
	}
}
