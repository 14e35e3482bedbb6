/*
 * Unchecked exception for failed setup, such as an unparsable metadata document, built from a
 * message, a cause, or both.
 */
package com.ralnoro.finance.fraud.transaction;

public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
