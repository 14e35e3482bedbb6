/*
 * Frames each transaction as a length prefix followed by its segment bytes. Decoding can resume
 * across calls, because pendingLength keeps the bytes still owed by the current message; one
 * instance must therefore serve a single stream and, as annotated, a single thread. Encoding asks
 * the content for its length before it writes the prefix and the body.
 */
package com.ralnoro.finance.fraud.transaction.util;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.concurrent.NotThreadSafe;

/**
 *  A Transaction Codec that just prepends a message length
 *
 */
@NotThreadSafe
public class PrependLengthTransactionCodec extends TransactionCodec {

    public final LengthCodec lengthCodec;
    protected int pendingLength;
    
    public PrependLengthTransactionCodec( final LengthCodec lengthCodix
    		, final SegmentCodec codix ) { 
        super(codix);
        lengthCodec = lengthCodix;
    }

    @Override
    public boolean decode( final Transaction txn, final InputStream ch )
                                                               throws IOException
    {
        // Zero means no message is in progress, and the prefix is read only once all of its bytes
        // are available.
        if ( pendingLength == 0 ) {
            if ( ch.available() < lengthCodec.size )
                return false;
            pendingLength = lengthCodec.readLength(ch);                
        }
        
        // For example, a prefix of 30 followed by segments of 12 and 18 returns true, while a
        // zero-byte read returns false and keeps the count for the next call.
        do {
            final int bytesRead = segmentCodec.decode( ch, txn );
            if ( bytesRead == 0 )
                return false;
            pendingLength -= bytesRead;
            if ( pendingLength == 0)
                return true;
            assert pendingLength > 0;
        } while(true);
    }

    @Override
    public void encode( final OutputStream ch
                      , final Transaction txn
                      , final MessageContent content ) throws IOException
    {
        final int len = content.getLength(txn); 
        lengthCodec.writeLength(ch, len);
        content.write( ch, txn, segmentCodec );
    }

    /**
    * Writes an already encoded command, prefixed with its length.
    *
    */
	@Override
	public void encodeCommand(final OutputStream ostream, final byte[] command, final int offset, final int length)
			throws IOException {
		lengthCodec.writeLength(ostream, length);
        ostream.write(command, offset, length);        
	}

	/**
	 * Message bytes begin after the length prefix.
	 */
	@Override
	public int getMessageOffset() { return lengthCodec.size; }

}
