/*
 * Pairs a MessageAPI with a character Encoding and precomputes what decoding needs. It builds a
 * map from each segment's identifier, read as a long from its encoded bytes, to the Segment, and
 * holds the smallest invariant segment length and handles for the response, org-name and
 * transaction-identity fields. A static table built per Encoding maps the first encoded byte of
 * each SmhRespReq value to that value, so responseRequired can classify a transaction from one
 * byte. peekSegment uses the identifier map to recognize the next segment on a stream, and
 * instances order by their API version string read as a long.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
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

/**
 * Composite of api version and character encoding; responsible for managing the
 * invariant fields (e.g. segments).
 */

@ThreadSafe
public class MessageApiEncoding implements Comparable<MessageApiEncoding> {
    
    // for smh_resp_req field
    private static final ByteMap<SmhRespReq>[] responseRequiredMapsByEncoding = constructResponseRequiredMapsByEncoding();

    /**
     * For each encoding, sorts the values by their first encoded byte and builds keys aligned
     * index by index with vals. The cast keeps the byte signed, so a first byte of 0x80 (-128)
     * sorts before 0x30.
     */
    private static ByteMap<SmhRespReq>[] constructResponseRequiredMapsByEncoding() {
        @SuppressWarnings("unchecked")
        ByteMap<SmhRespReq>[] rv = new ByteMap[Encoding.VALUE_COUNT];

        for (final Encoding e: Encoding.values()) {
            final Charset charset = e.charset;
            
            // sort by the first encoded byte of each value
            SmhRespReq[] vals = SmhRespReq.values();
            Arrays.sort(vals, new Comparator<SmhRespReq>() {
                @Override
                public int compare(SmhRespReq o1, SmhRespReq o2) {
                    byte b1 = o1.stringValue.getBytes(charset)[0];
                    byte b2 = o2.stringValue.getBytes(charset)[0];
                    return Utils.compare((short)b1, (short)b2);
                }
            });
            
            byte[] keys = new byte[vals.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = vals[i].stringValue.getBytes(charset)[0];
            }

            // A byte matching no value throws IllegalFieldValue. Long.toHexString sign-extends, so
            // byte -128 appears as 0xffffffffffffff80.
            ByteMap<SmhRespReq> responseRequired = new ByteMap<SmhRespReq>(keys, vals) {
                @Override
                public SmhRespReq defaultValue(byte key) {
                    String s = "smh_resp_req=0x" + Long.toHexString(key);
                    throw new ProtocolException.IllegalFieldValue(s);
                }
            };
            
            // The slot is the encoding's ordinal, which is why the array is sized by
            // Encoding.VALUE_COUNT.
            rv[e.ordinal()] = responseRequired;
        }
        return rv;
    }

    
    
    
    /**
     * Enabled by setting the system property named after this class plus ".debug" to true.
     */
    private static final boolean debug = Boolean.getBoolean(MessageApiEncoding.class.getName() + ".debug");
    
    
    /**
     * values() returns a new array, so the sort in the static block reorders only this copy into
     * name order.
     */
    private static final SegmentType[] alphabeticSegmentTypes = SegmentType.values();
    
    /** Segments keyed by their encoded identifier; initialized by the ctor. */
    private final LongMap<Segment> segments;
    
    public final MessageAPI api;
    public final Encoding encoding;
    
    /** stored for easy Comparator */
    private final long messageAPIVersion;

    private final ByteMap<SmhRespReq> responseRequired;
    
    

    final int minimumSegmentLength;
    
    public final Field smh_resp_req;
    public final Field smh_multi_org_name;
    public final Field transactionIdentityField;
    
    public final ByteArrayFactory segmentFactory = new ByteArrayFactory();


    static {
        Arrays.sort(alphabeticSegmentTypes, new Comparator<SegmentType>() {
            @Override
            public int compare(SegmentType o1, SegmentType o2) {
                return o1.name().compareTo(o2.name());
            }
        });

    }

    
    /**
     * Protected, use Factory.
     * 
     * @param api
     * @param encoding
     */
    protected MessageApiEncoding(MessageAPI api, Encoding encoding) {
        this.api = api;
        this.encoding = encoding;
        
        String v = api.getVersionString();
        byte[] b = v.getBytes(encoding.charset);
        // compareTo orders instances by this number rather than by comparing the version strings.
        this.messageAPIVersion = Bytes.getLong(b, 0);
        
        Segment[] segs = constructSegments();
        this.segments = constructSegmentsMap(segs);
        this.minimumSegmentLength = getMinimumSegmentLength(segs);
        
        // Reuses the static table for this encoding, so no per-instance map is built.
        this.responseRequired = responseRequiredMapsByEncoding[encoding.ordinal()];

        
        this.smh_resp_req = api.getField("smh_resp_req");
        this.smh_multi_org_name = api.getField("smh_multi_org_name");
        this.transactionIdentityField = api.getField(SystemProperty.TRANSACTION_ID_FIELD.value);
        
        // The identity field named by the system property must belong to the YYY or SMH segment,
        // otherwise construction fails.
        switch (transactionIdentityField.segmentType) {
        case YYY:
        case SMH:
            break;
        default:
            throw new IllegalArgumentException("Invalid transaction identity field (must be in the SMH segment): " +
                    SystemProperty.TRANSACTION_ID_FIELD.value);
        }
    }
    
    /**
     * Keeps only the segment types this API defines, in name order.
     */
    private Segment[] constructSegments() {
        ArrayList<Segment> segs = new ArrayList<Segment>(SegmentType.SEGMENT_TYPE_COUNT);
        for (SegmentType type: alphabeticSegmentTypes) {
            Segment seg = api.getSegment(type);
            if (seg != null) {
                segs.add(seg);
            }
        }
        return segs.toArray(new Segment[segs.size()]);
    }
    
    private LongMap<Segment> constructSegmentsMap(Segment[] segs) {

        // Keys each segment by its identifier's encoded bytes read as a long. peekSegment looks up
        // the long it peeks from the stream, so the two must be read the same way.
        LongMap.Function<Segment> fn = new LongMap.Function<Segment>() {
            @Override
            public long getLongValue(Segment seg) {
                String id = seg.getIdentifier();
                byte[] bytes = id.getBytes(encoding.charset);
                return Bytes.getLong(bytes, 0);
            }
        };

        if (debug) {
            for (Segment seg: segs) {
                String id = seg.getIdentifier();
                byte[] bytes = id.getBytes(encoding.charset);
                System.out.println(toString() + seg.type + " " + id + " " + Utils.toHex(bytes) + " " +
                        fn.getLongValue(seg));
            }
        }

        return new LongMap<Segment>(segs, fn);
    }

    @Override
    public String toString() {
        return api + "-" + encoding;
    }
    
    /**
     * An empty array leaves Integer.MAX_VALUE.
     */
    private int getMinimumSegmentLength(Segment[] segs) {
        int min = Integer.MAX_VALUE;
        for (Segment seg: segs) {
            min = Math.min(min, seg.getInvariantLength());
        }
        return min;
    }

    @Override
    public int compareTo(MessageApiEncoding o) {
        return Utils.compare(messageAPIVersion, o.messageAPIVersion);
    }
    
    /**
     * Reads the segment identifier (segment_name_version) from the stream
     * at the given offset without removing it from the stream.
     * Only discrete values of segment_name_version are valid, any other value
     * will result in a ProtocolException (as unknown segment types/versions
     * cannot be decoded).
     * @param ch input stream
     * @param offset offset to peek 
     * @return Segment matching the identifier
     * @throws IOException
     * @throws NoSuchSegmentException segment_name_version does not match known API version 
     */
    public Segment peekSegment(InputStream ch, int offset) throws IOException {
        // The bytes at offset stay in the stream for the caller to read afterwards.
        long segId = InputStreamUtils.peekLong(ch, offset);
        Segment rv = segments.get(segId);
        if (rv != null) {
            return rv;
        }
        // can't decode - cant continue
        throw new NoSuchSegmentException(api, segId);
    }
    
    /**
     * Looks at one byte of smh_resp_req. A byte matching no SmhRespReq value throws through
     * defaultValue, and every value except NONE counts as needing a response.
     */
    public boolean responseRequired(Transaction txn) {
        byte b = smh_resp_req.getByte(txn);
        SmhRespReq rr = responseRequired.get(b);
        return (rr != SmhRespReq.NONE);
    }
    
    /**
     * Gets the shared instance for the default API and encoding from MessageApiEncodingFactory.
     */
    public static MessageApiEncoding getDefault() {
        return MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
    }

    

}
