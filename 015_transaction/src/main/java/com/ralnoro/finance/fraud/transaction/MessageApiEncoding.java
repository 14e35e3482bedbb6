/*
 * Binds one MessageAPI to one Encoding so raw message bytes can be matched to segments. At
 * construction it encodes the API version and every segment identifier into eight bytes read as a
 * long, keeping the identifiers in a LongMap that peekSegment consults with an 8-byte peek of the
 * stream. It also resolves the smh_resp_req and transaction-id fields and picks a per-encoding
 * byte table, built once in static initialisation and shared by all instances, that maps the
 * response-required byte to an SmhRespReq. All instance fields are final once the constructor
 * returns.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;
import com.ralnoro.finance.fraud.transaction.util.ByteMap;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.LongMap;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class MessageApiEncoding implements Comparable<MessageApiEncoding> {

    //////////////////////////////////////
    /////Begin responseRequired Map//////
    //////////////////////////////////////
    private static final ByteMap<SmhRespReq>[] responseRequiredMapsByEncoding = constructResponseRequiredMapsByEncoding();

    /**
     * Builds one ByteMap per Encoding, indexed by ordinal, keyed by the first encoded byte of each
     * SmhRespReq string value; keys and values are parallel arrays in the same sorted order.
     */
    @SuppressWarnings("unchecked")
    private static ByteMap<SmhRespReq>[] constructResponseRequiredMapsByEncoding() {
        ByteMap<SmhRespReq>[] rv = new ByteMap[Encoding.VALUE_COUNT];
        for (Encoding e : Encoding.values()) {
            final Charset charset = e.charset;

            SmhRespReq[] vals = SmhRespReq.values();
            //must be sorted by the value's binary value, this is why we can't rely on SmhRespReq's Comparable nature.  The binary value is a function of the encoding.
            Arrays.sort(vals, new Comparator<SmhRespReq>() {
                @Override
                public int compare(SmhRespReq o1, SmhRespReq o2) {
                    byte b1 = o1.stringValue.getBytes(charset)[0];
                    byte b2 = o2.stringValue.getBytes(charset)[0];
                    // Casting to short keeps the sign, so bytes 0x80 to 0xFF sort as negative,
                    // ahead of 0x00 to 0x7F.
                    return Utils.compare((short)b1, (short)b2);
                }
            });

            byte[] keys = new byte[vals.length];
            for (int i=0;i<keys.length;i++) {
                keys[i] = vals[i].stringValue.getBytes(charset)[0];
            }
            ByteMap<SmhRespReq> bmap = new ByteMap<SmhRespReq>(keys, vals) {
                //unknown keys are rejected
                @Override public SmhRespReq defaultValue(byte key) {
                    // The byte sign-extends to long, so key 0xC1 prints as ffffffffffffffc1 while
                    // 0x41 prints as 41.
                    String s = "smh_resp_req=0x"+Long.toHexString(key);
                    throw new ProtocolException.IllegalFieldValue(s);
                }  
            };

            rv[e.ordinal()] = bmap;
        }
        return rv;
    }
    //////////////////////////////////////
    //////End responseRequired Map///////
    //////////////////////////////////////

    private static final boolean debug = Boolean.getBoolean(MessageApiEncoding.class.getName()+".debug");

    /**
     * A copy of the enum values sorted by name, so constructSegments lists segments alphabetically
     * by type name, not by ordinal.
     */
    private static final SegmentType[] alphabeticSegmentTypes = SegmentType.values();
    static {
        Arrays.sort(alphabeticSegmentTypes, new Comparator<SegmentType>() {
            @Override public int compare(SegmentType o1, SegmentType o2) {
                return o1.name().compareTo(o2.name());
            }
        });
    }

    /**
     * Keyed by each segment identifier's first eight encoded bytes read as a long by
     * Bytes.getLong.
     */
    public final LongMap<Segment> segments;
    public final MessageAPI api;
    public final Encoding encoding;
    /**
     * The version string's first eight encoded bytes as a long; a version such as 02.10.00 is
     * exactly eight characters and every Encoding is single-byte. compareTo orders instances by
     * this value.
     */
    public final long messageAPIVersion;
    /**
     * Integer.MAX_VALUE when the API has no segments.
     */
    public final int minimumSegmentLength;
    private final ByteMap<SmhRespReq> responseRequired;
    public final Field smh_resp_req;
    public final Field transactionIdentityField;

    protected MessageApiEncoding(String api, String encoding) {
        this(MessageAPI.getMessageAPI(api), Encoding.valueOf(encoding));
    }

    protected MessageApiEncoding(MessageAPI api, Encoding encoding) {
        this.api = api;
        this.encoding = encoding;
        String v = api.getVersionString();
        byte[] b = v.getBytes(encoding.charset);
        messageAPIVersion = Bytes.getLong(b, 0);
        Segment[] segs = constructSegments();
        segments = constructSegmentsMap(segs);
        minimumSegmentLength = getMinimumSegmentLength(segs);
        this.responseRequired = responseRequiredMapsByEncoding[encoding.ordinal()];
        // getField throws NoSuchFieldException, so an API lacking smh_resp_req or the configured
        // transaction-id field cannot be bound to an encoding.
        this.smh_resp_req = api.getField("smh_resp_req");
        this.transactionIdentityField = api.getField(SystemProperty.TRANSACTION_ID_FIELD.value);
    }

    protected Segment[] constructSegments() {
        ArrayList<Segment> segs = new ArrayList<Segment>(SegmentType.SEGMENT_TYPE_COUNT);
        for (SegmentType type : alphabeticSegmentTypes) {
            Segment seg = api.getSegment(type);
            if (seg!=null) {
                segs.add(seg);
            }
        }
        return segs.toArray(new Segment[segs.size()]);
    }

    @SuppressWarnings("all")
    protected LongMap<Segment> constructSegmentsMap(Segment[] segs) {

        LongMap.Function<Segment> fn = new LongMap.Function<Segment>() {
            @Override public long getLongValue(Segment seg) {
                String id = seg.getIdentifier();
                byte[] bytes = id.getBytes(encoding.charset);
                return Bytes.getLong(bytes, 0);
            }
        };

        // With the debug system property set, prints each segment's type, identifier, identifier
        // bytes in hex and long key.
        if (debug) {
            for (Segment seg : segs) {
                String id = seg.getIdentifier();
                byte[] bytes = id.getBytes(encoding.charset);
                System.out.println(toString()+seg.type+" "+id+" "+Utils.toHex(bytes)+" "+fn.getLongValue(seg));
            }
        }
        return new LongMap<Segment>(segs, fn);
    }

    @Override
    public String toString() {
        return api+"-"+encoding;
    }

    protected int getMinimumSegmentLength(Segment[] segs) {
        int min = Integer.MAX_VALUE;
        for (Segment seg : segs) {
            min = Math.min(min, seg.getLength());
        }
        return min;
    }

    @Override
    public int compareTo(MessageApiEncoding o) {
        return Utils.compare(messageAPIVersion, o.messageAPIVersion);
    }



    public Segment peekSegment(InputStream ch, int offset) throws IOException {
        // A match requires peekLong to assemble the eight bytes the same way Bytes.getLong did for
        // the map keys.
        long segId = InputStreamUtils.peekLong(ch, offset);
        Segment rv = segments.get(segId);
        if (rv != null) {
            return rv;
        } else {
            StringBuilder sb = new StringBuilder();
            int i=offset;
            // The stream must support mark and reset; the read limit covers the skipped offset
            // plus the eight identifier bytes, and the finally block restores the position so the
            // failed peek consumes nothing.
            ch.mark(i+8);
            try {
                char[] decoder = encoding.decoder;
                for (int s=0; s<offset; s++) {
                    ch.read();
                }
                for (int e=i+8; i<e; i++) {
                    // At end of stream read returns -1, which masks to 255 and decodes as that
                    // byte's character.
                    int b = ch.read();
                    sb.append(decoder[b&0xFF]);
                }
            } finally {
                ch.reset();
            }

            throw new NoSuchSegmentException(api, sb.toString());
        }
    }

    public boolean responseRequired(Transaction txn) {
        // An smh_resp_req byte that is not a known SmhRespReq value throws IllegalFieldValue from
        // the map's defaultValue; every known value except NONE means a response is required.
        byte b = smh_resp_req.getByte(txn);
        SmhRespReq rr = responseRequired.get(b);
        return rr!=SmhRespReq.NONE;
    }

    public static MessageApiEncoding getDefault() {
        return MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
    }
}
