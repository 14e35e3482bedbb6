package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;

import java.util.ArrayList;

/**
 * Converts the segments containing character fields to/from the encoding of the
 * message API.
 */
public class ConvertEncoding extends Action
{
    private final Visitor segmentVisitor = new Visitor();
    private MessageApiEncoding apie;

    @Override
    public void start( final StartContext ctx)
    {
        // Must run before execute, which relies on the transcoder and field tables built here.
        final MessageApiEncoding source = ctx.getMessageApiEncoding();
        segmentVisitor.start( source);
        // converted transactions are in the other encoding
        apie = MessageApiEncodingFactory.getDefault().get( source.api, source.encoding == Encoding.ASCII ? Encoding.EBCDIC : Encoding.ASCII);
    }

    @Override
    public void execute( final Transaction txn)
    {
        txn.visitSegments( segmentVisitor);
        // Marks the transaction with its new encoding once its character fields are converted.
        txn.messageApiEncoding = this.apie;
    }

    private static final class Visitor implements Segment.Visitor
    {
        /**
         * The character fields of each segment type, indexed by the segment
         * type's ordinal.
         */
        private final Field[][] characterFieldsBySegmentType = new Field[ SegmentType.SEGMENT_TYPE_COUNT][];

        /**
         * A byte array that converts between client encoding and the ose encoding.
         */
        private byte[] transcoder;

        Visitor()
        {
        }


        /**
         * Finds the fields of the messages in APIs that are of type Character.
         * Also computes the bidirectional (between EBCDIC and ASCII) transcoder
         * for converting the characters.
         *
         * @param   apie    The API
         */
        void start( MessageApiEncoding apie)
        {
            // The target is the other of ASCII and EBCDIC. Any encoding other than ASCII converts
            // to ASCII.
            Encoding tgt = apie.encoding == Encoding.ASCII
                            ? Encoding.EBCDIC
                            : Encoding.ASCII;

            // Each source byte is decoded to a char with the API encoding, then encoded with the
            // target. Because of this, the target's encoder must cover every char the decoder can
            // produce.
            this.transcoder = new byte[256];
            for( int i=0; i<256; i++ )
            {
                char ch = apie.encoding.decoder[i];
                transcoder[i] = tgt.encoder[ch];
            }

            // The list is reused for every segment type. toArray copies it, so clearing it
            // afterwards leaves the stored arrays intact.
            ArrayList<Field> list = new ArrayList<>(1000);
            for( SegmentType type : SegmentType.values())
            {
                // Slots for YYY and for segments the API lacks stay null, so visitSegment must
                // only be given the other types.
                if( type == SegmentType.YYY ) continue;

                Segment seg = apie.api.getSegment( type);
                if( seg == null )
                {
                    //this segment does not exist for this messageAPI
                    continue;
                }

                list.clear();
                for( Field field : seg.getFields() )
                {
                    if( (Object) field.informat instanceof CharacterFieldCodec )
                    {
                        list.add( field );
                    }
                }
                // Segments with no character fields share the empty array instead of allocating
                // one.
                this.characterFieldsBySegmentType[ type.ordinal() ] = list.isEmpty() ? Field.EMPTY_FIELD_ARRAY : list.toArray( new Field[list.size()]);
            }
        }

        @Override
        public void visitSegment( Segment segment, Transaction txn)
        {
            SegmentType type = segment.type;
            byte[] buf = txn.getSegment( type);

            for( Field field : this.characterFieldsBySegmentType[ type.ordinal()] )
            {
                int i = field.offset;
                int e = i + field.length;
                for( ; i<e; i++ )
                {
                    // The mask turns a signed byte into a table index in 0..255; for example, byte
                    // -63 becomes 193. Conversion is done in place.
                    buf[i] = this.transcoder[ buf[i] & 0x000000ff ];
                }
            }
        }

    }
}
