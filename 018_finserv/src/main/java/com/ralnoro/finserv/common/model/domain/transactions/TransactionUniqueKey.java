package com.ralnoro.finserv.common.model.domain.transactions;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Identifies a transaction by CMX_TRAN_ID and RQO_PROC_UTC_DATETIME. Both take part in equals and
 * hashCode, so the key can be used in a hash map. Changing the Date after insertion changes the
 * hash.
 */
public class TransactionUniqueKey implements Serializable {
    public static final String RQO_PROC_UTC_DATETIME = "RQO_PROC_UTC_DATETIME";
    public static final String CMX_TRAN_ID = "CMX_TRAN_ID";

    /**
     * Formats are tried in this order, and the first one that parses wins.
     */
    private static final String[] RQO_PROC_UTC_DATETIME_FORMATS = {
            "yyyy-MM-dd HH:mm:ss.SS",
            "yyyy-MM-dd HH:mm:ss.SSSSSS",
            "MMM-dd hh.mm.ss.SSSSSS a",
            "YYYY-MM-DD HH24:MI:SS.FF"
    };
    private static final long serialVersionUID = -4281599771903146787L;
    private Long cmxTranId;
    private Date rqoProcUtcDateTime;
    private String partitionKey;

    /**
     * @return the cmxTranId
     */
    public Long getCmxTranId() {
        return cmxTranId;
    }

    /**
     * @param cmxTranId
     *            the cmxTranId to set
     */
    public TransactionUniqueKey setCmxTranId( String cmxTranId ) {
        // Throws NumberFormatException for null or non-numeric text.
        setCmxTranId( Long.valueOf( cmxTranId ) );
        return this;
    }

    /**
     * @param cmxTranId
     *            the cmxTranId to set
     */
    public TransactionUniqueKey setCmxTranId( Long cmxTranId ) {
        this.cmxTranId = cmxTranId;
        return this;
    }

    /**
     * @return the rqoProcUtcDateTime
     */
    public Date getRqoProcUtcDateTime() {
        return rqoProcUtcDateTime;
    }

    /**
     * @param rqoProcUtcDateTime
     *            the rqoProcUtcDateTime to set
     */
    public TransactionUniqueKey setRqoProcUtcDateTime( Date rqoProcUtcDateTime ) {
        this.rqoProcUtcDateTime = rqoProcUtcDateTime;
        return this;
    }

    /**
     * @param rqoProcUtcDateTime
     *            the rqoProcUtcDateTime to set
     */
    public TransactionUniqueKey setRqoProcUtcDateTime( String rqoProcUtcDateTime, String[] formats ) {
        // Holds the first parse failure, which is thrown only when no format parses. An empty
        // formats array leaves the date unchanged and raises no error.
        RuntimeException ex = null;
        for( String format : formats ) {
        	DateTime parseDateTime = null;
        	try {
        		// A pattern Joda cannot read fails here like a text it cannot parse.
        		DateTimeFormatter formatter = DateTimeFormat.forPattern( format );
        		// The patterns carry no zone, so the text is read in Joda's default time zone.
        		parseDateTime = formatter.parseDateTime( rqoProcUtcDateTime );
        		ex = null;
        	} catch( RuntimeException e ) {
        		ex = ex == null ? e : ex;
        	}
            
            if( parseDateTime != null ) {
            	this.rqoProcUtcDateTime = parseDateTime.toDate();
            	ex = null;
            	break;
            }
        }
        
        if( ex != null ) {
        	throw ex;
        }
        
        return this;
    }

    /**
     * The table the transaction is stored in; not part of the key's identity.
     */
    public String getPartitionKey() {
        return partitionKey;
    }

    public TransactionUniqueKey setPartitionKey( String partitionKey ) {
        this.partitionKey = partitionKey;
        return this;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( cmxTranId == null ) ? 0 : cmxTranId.hashCode() );
        result = prime * result + ( ( rqoProcUtcDateTime == null ) ? 0 : rqoProcUtcDateTime.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) { return true; }
        if( obj == null ) { return false; }
        // Requires an exact class match, so a subclass instance is never equal.
        if( getClass() != obj.getClass() ) { return false; }
        TransactionUniqueKey other = (TransactionUniqueKey) obj;
        if( cmxTranId == null ) {
            if( other.cmxTranId != null ) { return false; }
        } else if( !cmxTranId.equals( other.cmxTranId ) ) { return false; }
        if( rqoProcUtcDateTime == null ) {
            if( other.rqoProcUtcDateTime != null ) { return false; }
        } else if( !rqoProcUtcDateTime.equals( other.rqoProcUtcDateTime ) ) { return false; }
        return true;
    }

    /**
     * @param item
     *            a map holding the CMX_TRAN_ID and RQO_PROC_UTC_DATETIME values
     * @return the key, or null if either value is missing
     */
    /**
     * @param id
     *            a document id: CMX_TRAN_ID, "|", then RQO_PROC_UTC_DATETIME
     * @return the key, or null if the id does not hold both
     */
    public static TransactionUniqueKey valueOf( String id ) {
        String[] parts = id == null ? new String[0] : id.split( "\\|", 2 );
        if( parts.length < 2 ) {
            return null;
        }
        return new TransactionUniqueKey().setCmxTranId( parts[0] ).setRqoProcUtcDateTime( parts[1], RQO_PROC_UTC_DATETIME_FORMATS );
    }

    public static TransactionUniqueKey valueOf( Map<String, String> item ) {
        TransactionUniqueKey key = new TransactionUniqueKey();
        Object cmxTranId = item.get( CMX_TRAN_ID );
        Object rqoProcUtcDateTime = item.get( RQO_PROC_UTC_DATETIME );
        // A missing value gives null. Values that are present but cannot be parsed throw instead.
        if( cmxTranId == null || rqoProcUtcDateTime == null ) {
            key = null;
        } else {
            key.setCmxTranId( String.valueOf( cmxTranId ) );
            key.setRqoProcUtcDateTime( String.valueOf( rqoProcUtcDateTime ), RQO_PROC_UTC_DATETIME_FORMATS );
        }
        return key;
    }
}
