package com.ralnoro.finance.fraud.transaction.meta;

/**
 * Values of the one-character smh_resp_req field: whether, and how, the sender waits for a reply.
 */
public enum SmhRespReq {
	NONE('0'),
	REQUIRED('1'),
	RESOLVE('2'),
	TIMEOUT('3');

	public final char charValue;
	public final String stringValue;

	SmhRespReq(char c) {
		this.charValue = c;
		this.stringValue = String.valueOf(c);
	}
}
