package com.ralnoro.finance.fraud.transaction;

/**
 * Thrown from peekSegment( ) when the segment API version and name
 * are not recognized.
 */
public final class NoSuchSegmentException extends ProtocolException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Raw identifier as read from the stream, also shown in hex in the message.
     */
    public final long segmentId;
    
    public NoSuchSegmentException(MessageAPI api, long segmentId) {
        super("seg_id_version 0x" + Long.toHexString(segmentId) + " is not valid for API version " + api);
        this.segmentId = segmentId;
    }
}
