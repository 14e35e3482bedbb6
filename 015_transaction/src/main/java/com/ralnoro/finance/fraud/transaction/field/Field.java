package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

/**
 * <p>
 * provide an accessor to the data of a named field within a segment of a transaction.
 * </p>
 */
public class Field implements Comparable<Field> {
    /**
     * Shared zero-length array. Being empty, it can be handed out without copying.
     */
    public static final Field[] EMPTY_FIELD_ARRAY = new Field[0];
    public final String name;
    public final int offset;
    public final int length;

    public final SegmentType segmentType;

    /**
     * Write codec, used by setString, setLong, setDouble, the time encoders and initialize.
     */
    public final FieldCodec format;

    /**
     * Read codec, used by the getters, the decoders, isMissing, isValid and equals.
     */
    public final FieldCodec informat;

    /**
     * For fields that carry no codec and have zero width, such as DynamicField, which reads its
     * data from the variable area itself.
     */
    protected Field(String name, SegmentType segmentType, int offset) {
        this.name = name;
        this.segmentType = segmentType;
        this.offset = offset;
        this.format = FieldCodec.NONE;
        this.informat = FieldCodec.NONE;
        this.length = 0;
    }

    public Field(SegmentType segmentType, String name, FieldCodec format) {
        this(segmentType, name, format, format, false);
    }

    public Field(SegmentType segmentType, String name, FieldCodec format, FieldCodec informat,
            boolean isForBitData) {
        // Offset and width are taken from format only, so informat must describe the same position
        // and shape. When both are the same instance, the check is skipped.
        if (format != informat) { // test for similarity.  it's important that the offset, w, and various
                                  // booleans match.
            if (!(format.offset == informat.offset && format.w == informat.w
                    && format.isText == informat.isText && format.isDate == informat.isDate
                    && format.isTime == informat.isTime)) {
                throw new IllegalArgumentException();
            }
        }
        this.segmentType = segmentType;
        this.name = name;
        this.format = format;
        this.informat = informat;
        this.offset = format.offset;
        this.length = format.w;
        // This sets the flag on the codec object itself, so any other Field sharing that format
        // instance sees the change too.
        format.forBitData = isForBitData;
    }

    /**
     * Orders by name alone.
     */
    public int compareTo(Field f) {
        return name.compareTo(f.name);
    }

    public boolean equals(Transaction txn1, Transaction txn2) {
        byte[] seg1 = txn1.getSegment(this.segmentType);
        byte[] seg2 = txn2.getSegment(this.segmentType);

        // Byte comparison only makes sense when both transactions use one encoding. This is
        // checked only with assertions enabled, and txn1's encoding and context are the ones used.
        assert txn1.getEncoding() == txn2.getEncoding();

        return equals(seg1, seg2, txn1.getEncoding(), txn1.context); // positions and encoding schemes had
                                                                     // better be the same.
    }

    /**
     * indicates whether the data in two segments encoded in <i>encoding</i> for this field are the same.
     * 
     * @param seg1
     * @param seg2
     * @param encoding
     * @param ctx
     * @return
     */
    public boolean equals(byte[] seg1, byte[] seg2, Encoding encoding, TransactionContext ctx) {
        return this.informat.equals(seg1, seg2, encoding, ctx);
    }

    /**
     * decode this field of transaction <i>txn</i> at full width into <i>sb</i><p/>
     * If the segment is not set in <i>txn</i>, the field width is filled with blanks.
     * 
     * @param txn
     * @param sb
     */
    public void decodeWide(Transaction txn, StringBuilder sb) {
        byte[] buf = txn.getSegment(this.segmentType);
        // A missing segment yields length blanks, so fixed-width output keeps its columns. For
        // example, a length of 8 gives 8 spaces.
        if (buf != null) {
            txn.getEncoding().decodeWide(sb, buf, this.offset, this.length);
        }
        else {
            StringBuilders.append(sb, this.length, " ");
        }
    }

    public void decodeTrim(Transaction txn, StringBuilder sb) {

        byte[] buf = txn.getSegment(this.segmentType);

        // Unlike decodeWide, nothing is appended when the segment is absent.
        if (buf != null) {
            this.informat.decodeTrim(sb, buf, txn.messageApiEncoding.encoding, txn.context);
        }
    }

    /**
     * initialize this field in <i>segment</i> for <i>encoding</i><p/> This is recommended when establishing a new instance of a segment.
     */
    public void initialize(Transaction txn) {
        byte[] seg = txn.getSegment(this.segmentType);
        initialize(seg, txn.getEncoding(), txn.context);
    }

    /**
     * initialize this field in <i>segment</i> for <i>encoding</i><p/>
     * <p/>
     * 
     * @param segment
     * @param encoding
     * @param ctx
     */
    public void initialize(byte[] segment, Encoding encoding, TransactionContext ctx) {
        // Only the write codec initializes the field bytes.
        this.format.initialize(segment, encoding);
    }

    /**
     * test whether a field is missing; true when the segment is not set
     * 
     * @param txn
     * @return
     */
    public boolean isMissing(Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        // An absent segment counts as missing. Otherwise the read codec judges the field bytes.
        return (buf == null) ? true
                : this.informat.isMissing(buf, txn.messageApiEncoding.encoding);
    }

    /**
     * write this field's name and value in transaction <i>txn</i> to <i>sb</i>
     * 
     * @param txn
     * @param sb
     */
    public void print(Transaction txn, StringBuilder sb) {
        sb.append(name).append("=");
        printValue(sb, txn);
    }

    /**
     * write this field's value in transaction <i>txn</i> to <i>sb</i>
     * 
     * @param sb
     * @param txn
     */
    public void printValue(StringBuilder sb, Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        if (buf != null) {
            // Text values are quoted and others are not, e.g. name="abc" but score=500. Nothing
            // follows the '=' when the segment is absent.
            if (this.informat.isText) {
                sb.append('"');
            }
            this.informat.decodeTrim(sb, buf, txn.messageApiEncoding.encoding, txn.context);
            if (this.informat.isText) {
                sb.append('"');
            }
        }
    }

    /**
     * get the contents of the field into the buffer at offset
     * 
     * @param trans
     * @param target
     * @param offsetInTarget
     */
    public void getByteArray(Transaction trans, byte[] target, int offsetInTarget) {
        assert target.length >= this.length;
        byte[] segment = trans.getSegment(this.segmentType);
        // Raw copy with no encoding conversion. arraycopy throws IndexOutOfBoundsException when
        // target lacks length bytes from offsetInTarget.
        System.arraycopy(segment, this.offset, target, offsetInTarget, this.length);
    }

    /**
     * replace this field's value with the contents of the buffer at offset
     * 
     * @param trans
     * @param source
     * @param offsetInSource
     */
    public void setByteArray(Transaction trans, byte[] source, int offsetInSource) {
        assert source.length >= this.length;
        byte[] segment = trans.getSegment(this.segmentType);
        // Raw copy with no encoding conversion. The source must hold length bytes from
        // offsetInSource.
        System.arraycopy(source, offsetInSource, segment, this.offset, this.length);
    }

    /**
     * Get the value of this byte field
     * 
     * @param trans
     * @return
     */
    public byte getByte(Transaction trans) {
        byte[] bytes = trans.getSegment(this.segmentType);
        // Raw byte, not decoded through the encoding.
        return bytes[this.offset];
    }

    public void setByte(Transaction trans, byte value) {
        byte[] bytes = trans.getSegment(this.segmentType);
        bytes[this.offset] = value;
    }

    public String toString() {
        return name;
    }

    /**
     * transform string into this field for transaction txn. String MUST be US-ASCII
     * 
     * @param txn
     * @param text
     */
    public void setString(Transaction txn, CharSequence text) {
        byte[] buf = txn.getSegment(this.segmentType);
        // The write codec decides how text longer or shorter than the field width is stored.
        this.format.encodeText(text, buf, txn.messageApiEncoding.encoding, txn.context);
    }

    /**
     * get the long (signed) this field is interpreted as an INT
     */
    public long getLong(Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        return this.informat.decodeLong(buf, txn.messageApiEncoding.encoding, txn.context);
    }

    /**
     * Convenience method to return this long in an int.
     * With assertions enabled, fails if the long does not fit into an int.
     * 
     * @param txn
     * @return
     */
    public int decodeInt(Transaction txn) {
        long rv = this.getLong(txn);
        // Checked only with assertions enabled. Otherwise the cast keeps the low 32 bits, so
        // 4294967296 becomes 0.
        assert (int) rv == rv;
        return (int) rv;
    }

    /**
     * this field is set to integral value
     */
    public void setLong(Transaction txn, long val) {
        byte[] buf = txn.getSegment(this.segmentType);
        this.format.encodeLong(val, buf, txn.getEncoding(), txn.context);
    }

    /**
     * get the value of this field for transaction txn as a double
     * 
     * @param txn
     * @return
     */
    public double getDouble(Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        return this.informat.decodeDouble(buf, txn.messageApiEncoding.encoding, txn.context);
    }

    public void setDouble(Transaction txn, double val) {
        byte[] buf = txn.getSegment(this.segmentType);
        this.format.encodeDouble(val, buf, txn.getEncoding(), txn.context);
    }

    public void encodeMilliTime(Transaction txn, long milliTime) {
        byte[] buf = txn.getSegment(this.segmentType);
        this.format.encodeMilliTime(milliTime, buf, txn.getEncoding(), txn.context);
    }

    public long decodeMilliTime(Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        return this.informat.decodeMilliTime(buf, txn.messageApiEncoding.encoding, txn.context);
    }

    public long getRawBytesAsLong(Transaction txn) {
        byte[] buf = txn.getSegment(this.segmentType);
        // Raw binary access bypasses both codecs and the encoding.
        return com.ralnoro.finance.fraud.transaction.util.Bytes.getLong(buf, this.offset);
    }

    public void setRawBytesAsLong(Transaction trans, long value) {
        byte[] bytes = trans.getSegment(this.segmentType);
        com.ralnoro.finance.fraud.transaction.util.Bytes.putLong(bytes, this.offset, value, this.length);
    }

    public int getRawBytesAsInt(Transaction txn) {
        // The width check runs only with assertions enabled.
        assert this.length == 4;
        byte[] buf = txn.getSegment(this.segmentType);
        return com.ralnoro.finance.fraud.transaction.util.Bytes.getInt(buf, this.offset);
    }

    public void setRawBytesAsInt(Transaction txn, int value) {
        assert this.length == 4;
        byte[] buf = txn.getSegment(this.segmentType);
        com.ralnoro.finance.fraud.transaction.util.Bytes.putInt(buf, this.offset, value);
    }

    public int getRawBytesAsShort(Transaction txn) {
        assert this.length == 2;
        byte[] buf = txn.getSegment(this.segmentType);
        // Read as unsigned, so the result is 0 to 65535.
        return com.ralnoro.finance.fraud.transaction.util.Bytes.getUnsignedShort(buf, this.offset);
    }

    public void setRawBytesAsShort(Transaction txn, int value) {
        assert this.length == 2;
        byte[] buf = txn.getSegment(this.segmentType);
        com.ralnoro.finance.fraud.transaction.util.Bytes.putUnsignedShort(buf, this.offset, value);
    }

    public interface Visitor {
        void visitField(Field field, Transaction txn);
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    public boolean isValid(Transaction txn, TransactionContext ctx) {
        byte[] buf = txn.getSegment(this.segmentType);
        return this.informat.isValid(buf, txn.messageApiEncoding.encoding, ctx);
    }

    /**
     * store the value of field sourceField into this field for transaction txn
     */
    public void setValue(Field sourceField, Transaction txn) {
        StringBuilder sb = txn.context.getStringBuilder();
        // The copy goes through text: the source is decoded by its read codec, then re-encoded by
        // this field's write codec, so the value converts between the two fields' formats.
        sourceField.decodeTrim(txn, sb);

        this.setString(txn, sb);
    }

    public void encodeTimestamp(Transaction txn, long milliTime) {
        byte[] buf = txn.getSegment(this.segmentType);
        this.format.encodeMilliTime(milliTime, buf, txn.getEncoding(), txn.context);
    }

    /**
     * @param string text of exactly this field's length to compare the raw field content with
     */
    public boolean hasValue(Transaction txn, String string) {
        // Checked only with assertions enabled. A shorter string throws
        // StringIndexOutOfBoundsException, and extra characters in a longer one are ignored.
        assert string.length() == length;
        byte[] buf = txn.getSegment(this.segmentType);
        if (buf == null) {
            return false;
        }

        // Each raw byte maps through the encoding's decode table, with no trimming, so padding
        // must match exactly.
        final char[] decoder = txn.getEncoding().decoder;
        for (int i = 0; i < this.length; i++) {
            if (decoder[buf[this.offset + i] & 0xFF] != string.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
