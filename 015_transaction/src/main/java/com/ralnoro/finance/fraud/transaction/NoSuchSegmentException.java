/*
 * Reports an unknown segment identifier; the message joins the API's text and the quoted
 * identifier, as api:'id'.
 */
package com.ralnoro.finance.fraud.transaction;

public final class NoSuchSegmentException extends ProtocolException {
	private static final long serialVersionUID = 1l;

	public final String segmentId;

	public NoSuchSegmentException(MessageAPI api, String segmentId) {
		super(api + ":'" + segmentId + "'");
		this.segmentId = segmentId;
	}
}
