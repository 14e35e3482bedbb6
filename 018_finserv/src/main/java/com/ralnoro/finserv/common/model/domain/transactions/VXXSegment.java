package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

/**
 * A user variable (VXX) segment: its encoded bytes and what they were written with, and the
 * field values decoded from them.
 */
public class VXXSegment extends Segment {
    private static final long serialVersionUID = 1L;

    private String encoding;
    private int vxxBuildNum;
    private String vxxSegIdVersion;
    private String vxxUVRId;
    private byte[] encodedBytes;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /** The encoding named by its one-letter database value. */
    public Encoding getEncodingEnum() {
        return Encoding.valueOfSqlValue(encoding);
    }

    public int getVxxBuildNum() {
        return vxxBuildNum;
    }

    public void setVxxBuildNum(final int vxxBuildNum) {
        this.vxxBuildNum = vxxBuildNum;
    }

    public String getVxxSegIdVersion() {
        return vxxSegIdVersion;
    }

    public void setVxxSegIdVersion(final String vxxSegIdVersion) {
        this.vxxSegIdVersion = vxxSegIdVersion;
    }

    public String getVxxUVRId() {
        return vxxUVRId;
    }

    public void setVxxUVRId(final String vxxUVRId) {
        this.vxxUVRId = vxxUVRId;
    }

    public byte[] getEncodedBytes() {
        return encodedBytes;
    }

    public void setEncodedBytes(final byte[] encodedBytes) {
        this.encodedBytes = encodedBytes;
    }
}
