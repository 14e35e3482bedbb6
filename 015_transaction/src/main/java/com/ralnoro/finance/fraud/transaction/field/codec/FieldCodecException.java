/*
 * Unchecked exception of the field codec package, built from a message and optionally a cause.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public class FieldCodecException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FieldCodecException(String message) {
		super(message);
	}

	public FieldCodecException(String message, Throwable cause) {
		super(message, cause);
	}
}
