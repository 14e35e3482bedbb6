package com.ralnoro.finance.fraud.transaction.field.codec;

/**
 * A byte that does not parse, at index offset of the buffer.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int offset;

	public ParseException(int offset) {
		super("at " + offset);
		this.offset = offset;
	}
}
