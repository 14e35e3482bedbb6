/*
 * Unchecked exception for an unknown field, holding the field's name apart from the message.
 */
package com.ralnoro.finance.fraud.transaction;

public class NoSuchFieldException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public final String field;

	public NoSuchFieldException(String field, String message) {
		super(message);
		this.field = field;
	}
}
