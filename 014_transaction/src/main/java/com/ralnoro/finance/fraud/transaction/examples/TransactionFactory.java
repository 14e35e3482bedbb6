/*
 * Builds numbered request transactions for the example workers up to a fixed limit, and builds the
 * empty reply transactions that recv fills. Field handles are looked up once in the constructor
 * and reused for each request. An AtomicInteger gives out ids, so several threads can call
 * createRequest at the same time. Each request gets an SMH segment with fixed header values and
 * its id, plus an RQO segment stamped with the current time.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class TransactionFactory {

    /**
     * Used both here and by OdeConnection.recv. The anonymous subclass prints as
     * "[#<smh_client_tran_type> SMH RQO]", listing each segment present, and looks the field up
     * again on every call.
     */
    static Transaction createTransaction(final MessageApiEncoding apie) {
        return new Transaction(apie) {
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(100);
                Field id = apie.api.getField("smh_client_tran_type");
                sb.append("[#");
                id.decodeTrim(this, sb);
                for (SegmentType type : SegmentType.values()) {
                    if (hasSegment(type)) {
                        sb.append(" ").append(type);
                    }
                }
                sb.append("]");
                return sb.toString();
            }
        };
    }

    /**
     * Starts at 0, so ids run from 0 to transactionLimit - 1.
     */
    private final AtomicInteger id = new AtomicInteger();
    private final MessageApiEncoding apie;
    private final int transactionLimit;
    // fields
    private final Field smh_tran_type;
    private final Field smh_resp_req;
    private final Field smh_acct_type;
    private final Field smh_activity_type;
    private final Field smh_cust_type;
    private final Field smh_authenticate_mtd;
    private final Field smh_channel_type;
    private final Field smh_multi_org_name;
    private final Field smh_client_tran_type;
    private final Field rqo_tran_date;
    private final Field rqo_tran_time;

    TransactionFactory(MessageApiEncoding apie, int transactionLimit) {
        this.apie = apie;
        this.transactionLimit = transactionLimit;

        MessageAPI api = apie.api;
        smh_tran_type = api.getField("smh_tran_type");
        smh_resp_req = api.getField("smh_resp_req");
        smh_acct_type = api.getField("smh_acct_type");
        smh_activity_type = api.getField("smh_activity_type");
        smh_cust_type = api.getField("smh_cust_type");
        smh_authenticate_mtd = api.getField("smh_authenticate_mtd");
        smh_channel_type = api.getField("smh_channel_type");
        smh_multi_org_name = api.getField("smh_multi_org_name");
        smh_client_tran_type = api.getField("smh_client_tran_type");
        rqo_tran_date = api.getField("rqo_tran_date");
        rqo_tran_time = api.getField("rqo_tran_time");
    }

    /**
     * Factory method to create transactions.
     * 
     * @return null to indicate no more transactions
     */
    Transaction createRequest() {
        // The increment happens before the check, so with a limit of 1000 ids 0..999 produce
        // requests and each later call returns null.
        int txnId = id.getAndIncrement();
        if (txnId >= transactionLimit) {
            return null;
        }

        Transaction rv = createTransaction(apie);
        rv.addSegment(SegmentType.SMH);
        smh_tran_type.setString(rv, "TRX");
        smh_resp_req.setString(rv, "3");
        smh_acct_type.setString(rv, "NA");
        smh_activity_type.setString(rv, "UK");
        smh_cust_type.setString(rv, "N");
        smh_authenticate_mtd.setString(rv, "UK");
        smh_channel_type.setString(rv, "N");
        smh_multi_org_name.setString(rv, "GLOBAL");
        // The id goes in smh_client_tran_type, the field that toString prints after '#'.
        smh_client_tran_type.setLong(rv, txnId);

        rv.addSegment(SegmentType.RQO);
        // One timestamp feeds both date and time, so the two agree. The time field takes the
        // milliseconds of the day.
        long t = System.currentTimeMillis();
        rqo_tran_date.encodeMilliTime(rv, t);
        // The remainder of epoch milliseconds is the UTC time of day: for t = 90,061,000 the
        // remainder modulo 86,400,000 is 3,661,000, or 01:01:01.
        rqo_tran_time.encodeMilliTime(rv, t % TimeUnit.DAYS.toMillis(1));
        
        return rv;
    }
}
