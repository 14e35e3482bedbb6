/*
 * A predicate that pairs each evaluated transaction with the next transaction read from a baseline
 * stream, by position alone. The include fields are compared one by one. When the exclude list is
 * non-empty, a visitor also compares every field of every segment except the excluded ones, using
 * trimmed text in compatibility mode. Any mismatch or baseline read error counts as a failure, and
 * shutdown logs the totals and closes the stream. start must run before evaluation, because it
 * parses the field lists and opens the baseline. The counters and the stream are unsynchronized
 * instance state.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.engine.action.client.TransactionIdAssigner;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Match is a predicate that compares incoming transactions with those in a
 * baseline file. The client specifies which fields are to be compared, via the
 * setIncludeFieldList method.
 * <br><br>
 * Note that Match should not be used from multiple threads.
 */
public class Match extends Predicate
{
	private static final Logger logger = Logger.getLogger( Match.class);
	/**
	 * Per-thread builder reused for include-field mismatch messages, so each evaluation allocates
	 * no new buffer.
	 */
	private static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	/**
	 * The baseline for the next transaction.
	 */
	private static class Baseline
	{
		final TransactionInputStream stream;
		final Action action;

		Baseline( TransactionInputStream stream, String transactionIdField)
		{
			this.stream = stream;
			// With no ID field, baseline transactions pass through unchanged; otherwise each gets
			// an ID from a TransactionIdAssigner, which start also starts.
			this.action = transactionIdField == null ? Action.NO_OP_ACTION : new TransactionIdAssigner( transactionIdField);
		}

		Transaction get( Transaction txn) throws IOException
		{
			// The incoming txn is not consulted; pairing is by order alone.
			Transaction rv = this.stream.next();
			this.action.execute( rv);
			return rv;
		}
	}

	private final URI baselineURI;

	private String transactionIdFieldName = null;

	private int baselineBufferSize = 8192;

	private String includeFieldList = "";

	private String excludeFieldList = "";

	private Field[] includeFields;

	private Field[] excludeFields;

	private Baseline baseline;

	private Level logLevel = Level.INFO;

	/**
	 * When set, text fields are compared trimmed, and "." matches an empty value.
	 */
	private boolean compatibilityMode = false;

	/**
	 * Counts every evaluation, including those that fail with an IOException, because it is
	 * incremented in a finally block.
	 */
	private int transactionIndex = 0;

	private int numFailed = 0;

    /**
     * Constructs a Match action.
     * @param baselineURI the URI of the file containing a sequence of transactions
     * to be used as the baseline.
     */
    @ConstructorProperties("baselineURI")
	public Match( URI baselineURI)
	{
        this.baselineURI = baselineURI;
	}

	/**
	 * Sets the number of bytes in the ByteBuffer in which the baseline file is read.
	 * The default is 8192.
	 */
	public void setBaselineBufferSize( int bufsz) { this.baselineBufferSize = bufsz; }

	public void setLogLevel( Level level) { this.logLevel = level; }

	public void setTransactionIdField( String field) { this.transactionIdFieldName = field; }

	/**
	 * Set the list of fields to ignore in the comparison.
	 */
	public void setExcludeFieldList( String fields){ this.excludeFieldList = fields;}

    /**
     * Indicates that text fields are compared trimmed, with "." matching an
     * empty value.
     *
     * @param mode - whether to use compatibility mode
     */
    public void setCompatibilityMode( boolean mode) { this.compatibilityMode = mode; }

	private Baseline createBaseline() throws IOException
	{
        TransactionInputStream tis = new TransactionInputStream( baselineURI.toURL(), baselineBufferSize);
		return new Baseline( tis, transactionIdFieldName);
	}


	@Override
	protected boolean evaluate0( Transaction txn)
	{
		StringBuilder sb = stringBuilder.get();
		try
		{
            Transaction base = this.baseline.get( txn);
			// Short-circuit: the exclude comparison runs only when every include field matched, so
			// a transaction counts as failed at most once.
			boolean result = matchIncludeFields( txn, base, sb)
                          && matchExcludeFields( txn, base);
			if( ! result ) this.numFailed++;
			return result;
		}
		catch( IOException e )
		{
			logger.error( "An error occurred retrieving the baseline.", e );
			// A baseline read error fails the transaction and counts in numFailed.
			this.numFailed++;
			return false;
		}
		finally
		{
			transactionIndex++;
		}
	}


	@Override
	public void start( StartContext ctx) throws Exception
	{
		// Both lists are resolved against the message API here, so the setters have effect only if
		// called before start.
		this.includeFields = ctx.getMessageApiEncoding().api.parseFieldList( this.includeFieldList);
		this.excludeFields = ctx.getMessageApiEncoding().api.parseFieldList( this.excludeFieldList);

		try
		{
			this.baseline = createBaseline();
		}
		catch( IOException e )
		{
			// An unopenable baseline fails start with a ConfigurationException rather than failing
			// each transaction later.
			throw new ConfigurationException( "Can't open baseline \"" + this.baselineURI + "\".", e);
		}

		// The ID assigner is started before the superclass start.
		this.baseline.action.start( ctx);
		super.start( ctx);
	}

    private class Visitor implements Segment.Visitor, Field.Visitor
	{
        protected final Transaction base;

		private StringBuilder mismatchLog;

        boolean matches = true;


        Visitor( Transaction base)
		{
            this.base = base;
        }

        @Override
        public void visitSegment( Segment segment, Transaction txn)
		{
            byte[] bytes = txn.getSegment( segment.type);

			// check for missing segments, or compare fields in segment
			if( bytes == null )
			{
				log( "Segment " + segment.type + " is missing from the transaction.");
				// A segment missing from the transaction counts as a mismatch, without visiting
				// its fields.
				this.matches = false;
			}
			else
			{
				segment.visitFields( this, txn);
			}
        }

        StringBuilder getMismatchLog()
        {
            StringBuilder builder;
            if( mismatchLog == null )
            {
                // Created lazily on the first mismatch, then reused by this visitor.
                mismatchLog = builder = new StringBuilder();
            }
            else
            {
                builder = mismatchLog;
            }

            return builder;
        }

        @Override
        public void visitField( Field field, Transaction txn)
        {
            // Arrays.binarySearch gives correct results only if excludeFields is sorted by Field's
            // natural ordering; a negative result means the field is not excluded.
            if( ! field.equals( this.base, txn) && Arrays.binarySearch( excludeFields, field) < 0 )
            {
                log( getMismatchLog(), field, base, txn);
                matches = false;
            }
        }
    }


    private class TrimmingVisitor extends Visitor
    {
        StringBuilder b1 = new StringBuilder( 40 );
        StringBuilder b2 = new StringBuilder( 40 );


        TrimmingVisitor( Transaction base)
        {
            super( base);
        }

        @Override
        public void visitField( Field field, Transaction txn)
        {
			// Text fields are decoded into the two reused builders and compared trimmed. For
			// example, "  ." against "   " trims to "." and "", which is treated as a match.
			if( field.informat.isText )
			{
                b1.setLength( 0 );
				b2.setLength( 0 );

                field.decodeWide( txn, b1);
				field.decodeWide( this.base, b2);

                String b1Str = b1.toString().trim();
                String b2Str = b2.toString().trim();

				if( ! b1Str.equals( b2Str) )
				{
					if( ! (b1Str.equals( ".")&& b2Str.isEmpty())
					 && ! (b2Str.equals( ".") && b1Str.isEmpty()))
					{
						logIfMissing( field, txn);
					}
				}
			}
			else if( ! field.equals( this.base, txn) )
			{
				logIfMissing( field, txn);
			}
        }

        public void logIfMissing( Field field, Transaction txn)
        {
			if( Arrays.binarySearch( excludeFields, field) < 0 )
			{
				log( getMismatchLog(), field, this.base, txn);
				this.matches = false;
			}
        }
    }


	private boolean matchExcludeFields( Transaction txn, Transaction base)
	{
		// With no exclusions this check passes at once, so only the include fields decide the
		// result.
		if( this.excludeFields.length > 0 )
		{
            Visitor v = this.compatibilityMode ? new TrimmingVisitor( base) : new Visitor( base);

            txn.visitSegments( v);
            return v.matches;
		}

		return true;
	}


	private boolean matchIncludeFields( Transaction txn, Transaction base, StringBuilder sb)
    {
		SegmentType lastType = null;
		byte[] t = null;
		byte[] b = null;
		boolean matches = true;

		Encoding encoding = txn.getEncoding();
		for( Field field : this.includeFields )
		{
			final SegmentType type = field.segmentType;

			// Segment arrays are fetched again only when the type changes. lastType is set only
			// when both sides have the segment, so after a missing segment the lookup and its log
			// repeat for each later field of that type.
			if( type != lastType )
			{
				t = txn.getSegment( type);
				b = base.getSegment( type);

				// Missing from both the transaction and the baseline is not a mismatch.
				if( t == null )
				{
					// check for missing segments
					if( b != null )
					{
						log( "Segment " + type + " is missing from the transaction.");
						matches = false;
					}
					continue;
				}

				if( b == null )
				{
                    log( "Segment " + type + " is missing from the baseline");
					matches = false;
					continue;
				}

				lastType = type;
			}

            // Compares the two segment byte arrays using the transaction's encoding and context.
            if( ! field.equals( b, t, encoding, txn.context ))
            {
                log( sb, field, base, txn);
                matches = false;
            }
        }

        return matches;
    }

	private void log( StringBuilder sb, Field field, Transaction base, Transaction txn)
	{
		// Clears any earlier message, since the builder is reused across fields and evaluations.
		sb.setLength( 0 );
		sb.append( "Transaction Index:" + this.transactionIndex );
		sb.append( " Field ").append( field );
		sb.append( " differs, baseline=\"");
		// The baseline value is decoded trimmed, while the transaction value is decoded wide.
		field.decodeTrim( base, sb);
		sb.append( "\", transaction=\"");
		field.decodeWide( txn, sb);
		sb.append( "\"");
		logger.log( this.logLevel, sb);
	}

	private void log( String msg) { logger.log( this.logLevel, msg); }

	/**
	 * Sets a comma-separated list of fields to include in the comparison.
	 */
	public void setIncludeFieldList( String includeFieldList)
	{
		this.includeFieldList = includeFieldList;
	}

	@Override
	public void shutdown()
	{
		// Example: 10 processed with 3 failed reports 7 passed; a read error counts toward
		// processed and failed alike.
		int numPassed = this.transactionIndex - this.numFailed ;
		log( "Score matching ended at " + new Date());
		log( this.transactionIndex + " transactions processed.");
		log( numPassed + " transactions passed.");
		log( this.numFailed + " transactions failed.");
		if( this.numFailed == 0 )
		{
			log( "Score matching succeeded.");
		}
		else
		{
			log( "Score matching failed.");
		}
		// The baseline is null if start never succeeded, so nothing is closed then.
		if( this.baseline != null)
		{
			Services.shutdown( this.baseline.action);
			try
			{
				this.baseline.stream.close();
			}
			catch( IOException e )
			{
				// Close failures are logged only at debug level, so shutdown still reaches the
				// superclass.
				logger.debug( "", e);
			}
		}
		super.shutdown();
	}

}
