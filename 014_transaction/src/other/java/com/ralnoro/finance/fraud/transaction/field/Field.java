package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.SystemProperty;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.field.codec.CHAR;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A field in a transaction message, located at a fixed offset within a
 * segment and encoded by a codec.
 */
public class Field
{
    public static final Field[] EMPTY_FIELD_ARRAY =  new Field[0];

    /**
     * 365 days in microseconds: 31,536,000 s * 1,000,000 = 31,536,000,000,000. printValue compares
     * the decodeLong result against this to choose interval or timestamp display.
     */
    private static final long microsPerYear = 31536000L*1000L*1000L;
    private static final boolean LOCKS_ENABLED =
            Boolean.parseBoolean(SystemProperty.FIELD_LOCKS_ENABLED.value);
    private static final byte ZERO = 0;

    /**
     * Exception encapsulating field issues.
     */
    public static class FieldException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        FieldException(final String msg, final Throwable t)
        {
            super(msg, t);
        }

        public FieldException(final String msg)
        {
            super(msg);
        }
    }

    public static class DecodeException extends FieldException
    {
        private static final long serialVersionUID = 1L;

        DecodeException(final String msg, final Throwable t)
        {
          super(msg, t);
        }
    }

    public static class EncodeException extends FieldException
    {
        private static final long serialVersionUID = 1L;

        EncodeException(final String msg, final Throwable t)
        {
          super(msg, t);
        }
    }

    public interface Visitor
    {
        void visitField(final Field field, final Transaction txn);
    }

    /**
     * {@code Comparator<Field>} for sorting fields by offset
     */
    public static final Comparator<  Field  > byOffset =  new Comparator<  Field  >() {
        @Override
        public int compare(final Field f1, final Field f2) {
            // Integer.compare avoids overflow from subtracting offsets. Pseudo-fields at offset -1
            // sort first.
            return Integer.compare(f1.offset, f2.offset);
        }
    };

    private static final ThreadLocalStringBuilder stringBuilder =
            new ThreadLocalStringBuilder();

    public static String formatMilliTime(final long milliTime)
    {
        return formatter.get().formatMilliTime(milliTime);
    }
    /**
     * SimpleDateFormat and DecimalFormat keep mutable state, so each thread gets its own
     * formatter. The Date is reused for every call.
     */
    private final static ThreadLocal<  DateTimeFormatter  > formatter =
            new ThreadLocal<  DateTimeFormatter  >()
            {
                @Override
                protected DateTimeFormatter initialValue() {
                    return new DateTimeFormatter();
                }
            };

    private static class DateTimeFormatter
    {
        private final DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmm.ss,SSSXX");
        private final DecimalFormat nf = new DecimalFormat("#,##0");
        private final Date date = new Date(0);

        String formatMilliTime(final long milliTime)
        {
            date.setTime(milliTime);
            return df.format(date);
        }

        String formatInterval(final long t)
        {
            // Groups thousands, e.g. 1234567 becomes "1,234,567".
            return nf.format(t);
        }
    }

    /**
     * The name of the field.
     */
    public final String name;

    /**
     * All value fields contain the offset into the segment. Aka-segment offset.
     */
    public final int offset;

    /**
     * All value fields contain a length. Aka-encoded length.
     */
    public final int length;

    /**
     * All value fields and some pseudo-fields contain a segment type.
     * {@code null} for fields that don't live in a segment.
     *
     */
    public final SegmentType segmentType;

    /**
     * All value fields contain the codec.
     * For pseudo-fields the codec may be {@code null}
     */
    public final FieldCodec codec;

    /**
     * All value fields contain a locked flag, indicating whether or not the
     * field can be changed
     */
    public final boolean locked;

    /**
     * Display date / time fields as time values.
     * True if the name ends with "datetime", or contains "timestamp" for a non-CHAR codec.
     */
    private final boolean isDateTime;


    /**
     * All value fields contain an initial value or null.
     */
    @CheckForNull
    public final String initialValue;

    private boolean constructDateTime()
    {
        final String s = this.name.toLowerCase();
        // Operator precedence makes this (non-CHAR and contains "timestamp") or ends with
        // "datetime". A name ending in "datetime" is a date-time field whatever its codec.
        return !(this.codec instanceof CHAR) && s.contains("timestamp") || s.endsWith("datetime");
    }

    /**
     * @param name        The name of the field
     * @param codec       The encoding codec
     * @param value       The literal (initial) value, or <tt>null</tt>.
     * @param locked      whether the field acts as a normal value field or a locked field
     */
    public Field(
            final SegmentType type,
            final int offset,
            final String name,
            final FieldCodec codec,
            final String value,
            final boolean locked)
    {
        this(type, offset, codec.w, name, codec, value, locked);
    }

    /**
     * @param name        The name of the field
     * @param length      length of the field in bytes
     * @param codec       The encoding codec
     * @param value       The literal (initial) value, or null.
     * @param locked      whether the field acts as a normal value field or a locked field
     */
    private Field(
            final SegmentType type,
            final int offset,
            final int length,
            final String name,
            final FieldCodec codec,
            final String value,
            final boolean locked)
    {
        this.segmentType = type;
        // Fields with equal names share one String instance. A null name throws here.
        this.name = name.intern();
        this.codec = codec;
        this.offset = offset;
        this.length = length;
        this.initialValue = Utils.intern(value);
        // A field is locked only when the system property enables locks. Otherwise every field can
        // be written, including pseudo-fields that request a lock.
        this.locked = LOCKS_ENABLED && locked;

        // Encoding the literal into a scratch buffer makes construction fail with the codec's
        // exception when the value cannot be encoded. The check always uses ASCII, whatever
        // encoding the transaction later has.
        if (value != null && codec != null)  // We have a literal value
        {
            // Validate that this value fits in the length
            final byte[] buf = new byte[length];
            codec.encodeText(value, 0, buf, Encoding.ASCII);
        }
        this.isDateTime = constructDateTime();
    }

    /**
     * Psuedo-field constructor (no segment type, initial value, codec)
     * @param name name of field
     * @param length length of pseudo-field in bytes
     */
    protected Field(final String name, final int length) {
        // Pseudo-fields have offset -1, no segment type and no codec. Calls that reach the codec
        // need a subclass to override them.
        this(null, -1, length, name, null, null, true);
    }

    /**
     * Length 0, no codec and never locked. The codec-based accessors cannot be used on such a
     * field unless a subclass overrides them.
     */
    protected Field(final SegmentType type, final int offset, final String name)
    {
        this(type, offset, 0, name, null, null, false);
    }

    /**
     * @param txn
     * @return Returns the segment from a data-transaction, segment type. Can return null
     */
    protected byte[] getSegment(final Transaction txn)
    {
        return txn.getSegment(this.segmentType);
    }

    /**
     * Decode the trimmed value and pad with spaces to the length of the field
     * @param txn
     * @param sb
     */
    public void decodeWide(final Transaction txn, final StringBuilder sb)
    {
        final int prevLen = sb.length();
        decodeTrim(txn, sb);
        // Pads to the field width from where this call started, e.g. length 8 with "ABC" decoded
        // appends 5 spaces.
        StringBuilders.appendSpaces(sb, prevLen + this.length-sb.length());
    }

    /**
     * Decode field to hex-notation
     * @param txn
     * @param sb
     */
    public void decodeHex(final Transaction txn, final StringBuilder sb)
    {
        final byte[] seg = getSegment(txn);
        FieldCodec.decodeHex(sb, this.offset, seg, this.length);
    }



    public String decodeTrim(final Transaction txn)
    {
        final byte[] seg = getSegment(txn);
        // An absent segment decodes to an empty string instead of failing.
        if(seg == null)
            return "";
        try
        {
            return this.codec.decodeTrim(this.offset, seg, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * @param txn
     * @param sb
     */
    public void decodeTrim(final Transaction txn, final StringBuilder sb)
    {
        final byte[] seg = getSegment(txn);
        if(seg == null)
            return;
        final int prevLen = sb.length();
        try
        {
            this.codec.decodeTrim(sb, this.offset, seg, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            // Truncate the caller's builder back to its prior length so a failed decode leaves no
            // partial text behind.
            sb.setLength(prevLen);
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }


    /**
     * Initializes the field with its initial value.
     *
     * @param txn transaction containing data
     *
     * If initial value is null, the default initialization of the
     * codec is used instead.

     *
     */
    public void initialize(final Transaction txn)
    {
        final byte[] seg = getSegment(txn);
        final Encoding encoding=txn.getEncoding();

        // Without a literal initial value, the codec writes its own default contents.
        if (this.initialValue == null) {
            this.codec.initialize(this.offset, seg, encoding);
        }
        else {
            this.codec.encodeText(this.initialValue, offset, seg, encoding);
        }
    }

    /**
     * @return true if the segment is missing altogether, otherwise whether
     *         the codec considers the field's contents missing.
     */
    public boolean isMissing(final Transaction txn)
    {
        final byte[] seg = getSegment(txn);
        // An absent segment counts as missing without consulting the codec.
        if(seg == null)
            return true;
        try
        {
            return this.codec.isMissing(this.offset, seg, txn.getEncoding());
        }
        catch(final RuntimeException e)
        {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    public void print(final Transaction txn, final StringBuilder sb)
    {
        sb.append(this.name);
        sb.append("=");
        printValue(sb, txn);
    }
    /**
     * @param sb
     * @param txn
     */
    public void printValue(final StringBuilder sb, final Transaction txn)
    {
        final byte[] buf = this.getSegment(txn);
        // Nothing is appended after "=" when the segment is absent.
        if (buf !=null)
        {
            if (this.isDateTime)
            {
                final long t = this.decodeLong(txn);
                // Values below one year are shown as intervals, others as timestamps
                final String s = t < microsPerYear ? formatter.get().formatInterval(t) : formatMilliTime(this.decodeMilliTime(txn));

                sb.append(s);
            }
            else
            {
                // Text values are quoted so leading or embedded spaces stay visible.
                if(this.codec.type == FieldCodec.Type.Text)
                    sb.append('"');
                decodeTrim(txn, sb);
                if(this.codec.type == FieldCodec.Type.Text)
                    sb.append('"');
            }
        }
    }

    public void getByteArray(final Transaction txn, final byte[] target, final int offsetInTarget) {
        decodeBytes(txn, target, offsetInTarget);
    }

    private void ensureNotLocked() {
        if (this.locked) {
            throw new FieldException(name + " is locked");
        }
    }

    public void setByteArray(final Transaction txn, final byte[] source, final int offsetInSource)
    {
        ensureNotLocked();
        // The source must hold at least length bytes past offsetInSource. This is checked only
        // under assertions.
        assert source.length - offsetInSource >= this.length;
        final byte[] segment = getSegment(txn);
        System.arraycopy(source, offsetInSource, segment, offset, length);
    }

    public byte getByte(final Transaction txn)
    {
        // Single-byte access is only meaningful for one-byte fields.
        assert this.length == 1  : this;
        final byte[] bytes = getSegment(txn);
        return bytes[offset];
    }

    public void setByte(final Transaction txn, final byte value)
    {
        ensureNotLocked();
        assert this.length == 1 : this;
        final byte[] bytes = getSegment(txn);
        bytes[offset] = value;
    }

    @Override
    public String toString() {
        return name;
    }

    //----------------------------------------------------------------------
    //
    // Accessors for encoding and decoding to and from Strings.
    //

    /**
     * Encodes the given text into the field. If the value cannot be
     * represented, the field is reinitialized and an EncodeException is thrown.
     *
     * @param txn the data transaction to modify
     * @param text the value to use
     */
    @Deprecated
    public void setString(final Transaction txn, final CharSequence text) {
        encodeText(txn, text);
    }

    /**
     * Encodes the given text into the field. If the value cannot be
     * represented, the field is reinitialized and an EncodeException is thrown.
     *
     * @param txn the data transaction to modify
     * @param text the value to use
     */
    public void encodeText(final Transaction txn, final CharSequence text) {
        ensureNotLocked();
        final byte[] buf = getSegment(txn);
        try
        {
            this.codec.encodeText(text, this.offset, buf, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(text), e);
        }
    }

    /**
     * @param txn
     * @return long value represented in field
     */
    public long decodeLong(final Transaction txn) {
        final byte[] seg = getSegment(txn);
        try
        {
            return this.codec.decodeLong(this.offset, seg, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * Getter for {@code long}
     * @deprecated Use {@link #decodeLong(Transaction) Field.decodeLong()}.
     * @param txn
     * @return long value represented in field
     */
    @Deprecated
    public long getLong(final Transaction txn)
    {
        return decodeLong(txn);
    }

    /**
     * Getter for {@code int}
     * @param txn
     * @return long value represented in field, converted to integer
     */
    public int decodeInt(final Transaction txn) {
        final long rv = decodeLong(txn);
        // Without assertions enabled, the cast keeps only the low 32 bits of the decoded long.
        assert ((int) rv) == rv : this + " " + rv;
        return (int) rv;
    }

    /**
     * Encodes the given value into the field.
     *
     * @param txn the data transaction to modify
     * @param value the value to use
     */
    public void encodeLong(final Transaction txn, final long value) {
        ensureNotLocked();
        final byte[] buf = getSegment(txn);
        this.codec.encodeLong(value, this.offset, buf, txn.getEncoding());
    }

    /**
     * Deprecated setter for {@code long}
     * @deprecated Use {@link #encodeLong(Transaction, long) Field.encodeLong()}.
     * @param txn
     * @param value numeric value
     */
    @Deprecated
    public void setLong(final Transaction txn, final long value) {
        encodeLong(txn, value);
    }

    /**
     * @deprecated Use {@link #decodeDouble(Transaction) Field.decodeDouble()}.
     * @param txn
     * @return double value represented in field
     */
    @Deprecated
    public double getDouble(final Transaction txn) {
        return decodeDouble(txn);
    }

    /**
     * @param txn
     * @return double value represented in field
     */
    public double decodeDouble(final Transaction txn)
    {
        final byte[] seg = getSegment(txn);
        try
        {
            return this.codec.decodeDouble(this.offset, seg, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * @deprecated Use {@link #encodeDouble(Transaction, double) Field.encodeDouble()}.
     * @param txn
     * @param value numeric value
     */
    @Deprecated
    public void setDouble(final Transaction txn, final double value) {
         encodeDouble(txn, value);
    }

    /**
     * Setter for {@code double}
     * @param txn
     * @param value numeric value
     */
    public void encodeDouble(final Transaction txn, final double value) {
        ensureNotLocked();
        final byte[] buf = getSegment(txn);
        try
        {
            this.codec.encodeDouble(value, this.offset, buf, txn.getEncoding());
        }
        catch(final RuntimeException e)
        {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(Double.toString(value)), e);
        }
    }

    /**
     * @param txn
     * @param milliTime time in milliseconds
     */
    public void encodeMilliTime(final Transaction txn, final long milliTime) {
        ensureNotLocked();
        final byte[] buf = getSegment(txn);
        try
        {
            this.codec.encodeMilliTime(milliTime, this.offset, buf, txn.getEncoding());
        }
        catch(final RuntimeException e)
        {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(Long.toString(milliTime)), e);
        }
    }

    public long decodeMilliTime(final Transaction txn) {
        final byte[] seg = getSegment(txn);
        try
        {
            return this.codec.decodeMilliTime(this.offset, seg, txn.messageApiEncoding.encoding);
        }
        catch(final RuntimeException e)
        {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * @param txn
     * @return raw bytes of the field read as a long
     */
    public long getRawBytesAsLong(final Transaction txn)
    {
        final byte[] buf = getSegment(txn);
        return Bytes.getLong(buf, this.offset);
    }

    /**
     * @param txn
     * @param value long
     */
    public void setRawBytesAsLong(final Transaction txn, final long value)
    {
        ensureNotLocked();
        final byte[] bytes = getSegment(txn);
        Bytes.putLong(bytes, this.offset, value, this.length);
    }

    /**
     * @return bytes available in field
     */
    public int getLength()
    {
        return this.length;
    }


    /**
     * @return offset into the segment
     */
    public int getOffset()
    {
        return this.offset;
    }

    public boolean isValid(final Transaction txn, final ValidationContext ctx)
    {
        final byte[] buf = getSegment(txn);
        return this.codec.isValid(this.offset, buf, txn.messageApiEncoding.encoding, ctx);
    }

    public void encodeValue(Field sourceField, final Transaction txn) {
        // The raw-byte copy is used only when both codecs are equal and neither side is a
        // subclass, because a subclass may store or interpret its bytes differently. Every other
        // case goes through text.
        if (sourceField.codec.equals(this.codec) &&
            sourceField.getClass() == Field.class &&
            this.getClass() == Field.class)
        {
          final byte[] src = txn.getSegment(sourceField.segmentType);
          // An absent source segment is written as empty text rather than copied.
          if (src == null) {
              encodeText(txn, "");
          }
          else {
              setByteArray(txn, src, sourceField.offset);
          }
        } else {
            // The builder is per thread, so this path is not re-entrant on the same thread.
            final StringBuilder sb = stringBuilder.get();
            sourceField.decodeTrim(txn, sb);
            encodeText(txn, sb);
        }
    }

    /**
     * @param txn
     * @param string
     * @return true, if string value found in transaction segment
     */
    public boolean hasValue(final Transaction txn, final String string)
    {
        // The expected string must be exactly the field length. This is checked only when
        // assertions are enabled.
        assert (string.length() == this.length);
        final byte[] buf = getSegment(txn);
        if (buf == null)
        {
            // segment does not exist
            return false;
        }
        final char[] decoder = txn.getEncoding().decoder;
        final int e = this.length;
        for (int i=0; i < e; i++)
        {

            // Each byte is mapped through the encoding's decode table. & 0xFF turns the signed
            // byte into an index from 0 to 255.
            if ( decoder[buf[this.offset + i] & 0xFF] != string.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @param txn
     * @param buf bytes represented in field, or all zeros if segment does not exist
     * @param offset
     */
    public void decodeBytes(final Transaction txn, final byte[] buf, int offset)
    {
        final byte[] seg = getSegment(txn);
        // An absent segment yields length zero bytes, so the caller always gets a fixed-width
        // result.
        if(seg == null)
        {
            int t = offset;
            final int te = t + this.length;
            while(t < te)
                buf[t++] = ZERO;
        }
        else
        {
            int t = offset;
            final int te = t + this.length;
            int s = this.offset;
            while (t<te)
            {
                buf[t++] = seg[s++];
            }
        }
    }

    /**
     * @param txn
     * @param buf - bytes represented in field, without trailing whitespace for character codecs
     * @param offset
     * @return number of bytes written
     */
    public int decodeBytesTrim(final Transaction txn, final byte[] buf, final int offset)
    {
        final byte[] seg = getSegment(txn);
        if(seg == null)
            return 0;
        // Only character codecs are trimmed. Every other codec copies all length bytes and reports
        // length.
        if(this.codec instanceof CharacterFieldCodec)
        {
            final Encoding e = txn.getEncoding();
            int t = offset;
            final int te = t + this.length;
            int s = this.offset;
            final int se = s + this.length;
            while(t < te)
            {
                byte src = seg[s++];
                if(e.isNonWhite(src))
                {
                    buf[t++] = src;
                    continue;
                }
                // Whitespace: copy it only if more non-white bytes follow
                int ss = s;
                while(ss < se)
                {
                    src = seg[ss];
                    if(e.isNonWhite(src))
                    {
                        --s;
                        while(s <= ss)
                            buf[t++] = seg[s++];
                        break;
                    }
                    ++ss;
                }
                if(ss < se)
                    continue;
                // Trailing whitespace reached: s has already moved past the first trailing byte,
                // so the count written is s - offset - 1. With length 5 and contents "AB   ", s
                // stops at offset + 3 and 2 is returned.
                return s - this.offset-1;
            }
        }
        else
        {
            decodeBytes(txn, buf, offset);
        }
        return this.length;
    }

    /**
     * Generates debugging string for DecodeException
     * @param txn
     * @return exception-text
     */
    private String getDecodeExceptionText(final Transaction txn)
    {
        final byte[] seg = getSegment(txn);
        // Two hex characters per field byte plus room for the message text.
        final StringBuilder sb = new StringBuilder(2*this.length+50);
        sb.append("Invalid ");
        if(this.codec != null)
            sb.append(this.codec);
        sb.append(" value found in field ");
        sb.append(this.name);
        if(seg == null)
            sb.append(": [segment absent]");
        else
        {
            sb.append(": 0x ");
            decodeHex(txn, sb);
        }
        return sb.toString();
    }

    /**
     * Generates debugging string for EncodeException
     * @param txt
     * @return exception-text
     */
    private String getEncodeExceptionText(final CharSequence txt)
    {
        final int x = txt == null ? 0 : txt.length();
        final StringBuilder sb = new StringBuilder(x+50);
        sb.append("Invalid ");
        if(this.codec != null)
            sb.append(this.codec.name);
        sb.append(" value for field ");
        sb.append(this.name);
        sb.append(": ");
        if(txt != null)
            sb.append('\'');
        sb.append(txt);
        if(txt != null)
            sb.append('\'');
        return sb.toString();
    }

}
