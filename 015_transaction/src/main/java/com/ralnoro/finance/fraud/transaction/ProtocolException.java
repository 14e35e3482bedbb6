package com.ralnoro.finance.fraud.transaction;

/**
 * Bytes received that do not follow the message protocol.
 */
public class ProtocolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}

	public static class IllegalFieldValue extends ProtocolException {
		private static final long serialVersionUID = 1L;

		public IllegalFieldValue(String message) {
			super(message);
		}
	}
}
