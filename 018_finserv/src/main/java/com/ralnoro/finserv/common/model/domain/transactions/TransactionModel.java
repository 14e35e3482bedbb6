/*
 * Loads transactions through named DAO queries and assembles them into Transaction objects keyed
 * by transaction id and processing time. For each transaction type, getAll first narrows the
 * requested columns, then reads fixed segments and, if asked, VXX segments, merging rows with the
 * same key into one Transaction through getTransaction and the per-call map. VXX rows pass through
 * decodeFields, which strips their metadata and parses the encoded bytes into named values using
 * user-variable field types from the type model. updateXXSegments reads and decodes VXX rows the
 * same way, but hands each requested one to a consumer instead of building transactions.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.MessageTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;

public class TransactionModel extends MessageTypeModel<Long, String, Transaction> {

    public TransactionModel(@Named("frameworkTxdao") DAO txDao, TypeModel model) {
        super(txDao, model);
    }

    @Override
    public Transaction getByKey(String name) { return null; } // @formatter:off
    @Override
    public Collection<Transaction> getAll() { return null; }
    @Override
    public Map<Long, Transaction> init() { return null; }
    // @formatter:on

    public List<Transaction> getAll(Collection<String> fields, List<TransactionUniqueKey> uniqueKeys, int limit, boolean includeVXX, TransactionType... types) {
        // TransactionUniqueKey equality uses only the id and the date, so rows from different
        // tables with the same pair merge into one Transaction; a negative limit makes this
        // HashMap constructor throw IllegalArgumentException.
        Map<TransactionUniqueKey, Transaction> txnMap = new HashMap<>(limit);

        int rowsPerTable = limit;

        for (TransactionType type : types) {
            // The budget counts distinct transactions gathered so far, not rows: with limit 100
            // and 60 transactions from the first type, the next type is queried with
            // maxRowsPerPage 40, and once 100 are reached no further type is queried.
            rowsPerTable = limit - txnMap.size();
            if (rowsPerTable <= 0) {
                break;
            }

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("maxRowsPerPage", rowsPerTable);
            params.put("uniqueKeys", uniqueKeys);
            params.put("fields", fields);
            params.put("tableName", type.getDbTableName());

            // The result of "getValidColumns" replaces the caller's field list in params, so
            // "getAllTransactions" and "getVXXSegments" receive that list; this query must
            // therefore run before them.
            List<String> validFields = getDao().getAll("getValidColumns", params, String.class);
            // update the params map with the valid fields.
            params.put("fields", validFields);

            List<TransactionSegment> txSegs = getDao().getAll("getAllTransactions", params, TransactionSegment.class);
            if (txSegs != null) {
                for (TransactionSegment txSeg : txSegs) {
                    // The key columns are removed so they do not remain as segment fields; a null
                    // CMX_TRAN_ID fails here with NullPointerException, and the Number cast
                    // accepts whatever numeric type the DAO returns.
                    Long cmxTranId = ((Number) txSeg.remove(Transaction.CMX_TRAN_ID)).longValue();
                    Date rqoProcUtcDateTime = (Date) txSeg.remove(Transaction.RQO_PROC_UTC_DATETIME);
                    String smhMultiOrgNodeKey = (String) txSeg.remove(Transaction.SMH_MULTI_ORG_NODE_KEY);

                    // The multi-org node key is stored on the transaction but is not part of the
                    // merge key.
                    TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime);

                    Transaction txn = getTransaction(uKey, txnMap);
                    txn.setCmxTranId(cmxTranId);
                    txn.setRqoProcUtcDateTime(rqoProcUtcDateTime);
                    txn.setSmhMultiOrgNodeKey(smhMultiOrgNodeKey);
                    txn.addFixedSegment(txSeg);
                }
            }

            if (includeVXX) {
                List<VXXSegment> vxxSegs = getDao().getAll("getVXXSegments", params, VXXSegment.class);

                if (vxxSegs != null) {
                    for (VXXSegment vxxSeg : vxxSegs) {
                        Long cmxTranId = ((Number) vxxSeg.remove(Transaction.CMX_TRAN_ID)).longValue();
                        Date rqoProcUtcDateTime = (Date) vxxSeg.remove(Transaction.RQO_PROC_UTC_DATETIME);
                        String multiOrgNodeKey = (String) vxxSeg.remove(Transaction.SMH_MULTI_ORG_NODE_KEY);

                        // decodeFields needs the node key to find the field layout; a parsing
                        // failure is rethrown unchecked and ends the whole call.
                        try {
                            vxxSeg = decodeFields(multiOrgNodeKey, vxxSeg);
                        } catch (SASParsingException e) {
                            throw new IllegalArgumentException(e.getMessage(), e);
                        }

                        TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime);
                        Transaction txn = getTransaction(uKey, txnMap);
                        txn.addVXXSegment(vxxSeg);
                    }
                }
            }

        }
        // The list follows HashMap iteration order, not the order the queries returned rows in.
        return new ArrayList<>(txnMap.values());
    }

    /**
     * Reads the user variable segments (V##) of those transactions from the _VXX table of each
     * type's table (all types when none are given), decodes them, and hands each one of the
     * segments asked for to the VXX consumer. The transaction data repository keeps no input or
     * output client variable segments, so the I## and O## consumers receive none.
     */
    public void updateXXSegments(List<TransactionUniqueKey> uniqueKeys, Collection<String> fields, boolean includeXX,
            TransactionType[] types, ConsumerSegment.VXXConsumer vxxConsumer, Set<String> vxxSegments,
            ConsumerSegment.IXXConsumer ixxConsumer, Set<String> ixxSegments,
            ConsumerSegment.OXXConsumer oxxConsumer, Set<String> oxxSegments) {
        // Returns without any query when XX segments are not wanted, no keys are given or no VXX
        // segment ids are requested.
        if (!includeXX || uniqueKeys.isEmpty() || vxxSegments.isEmpty()) {
            return;
        }
        Set<String> tables = new HashSet<>();
        // With no types given, all types from the type model are used; the table set makes types
        // sharing a table query it once and skips types without one.
        for (TransactionType type : types != null ? Arrays.asList(types) : getTypeModel().getTransactionTypeModel().getAll()) {
            if (type.getDbTableName() == null || !tables.add(type.getDbTableName())) {
                continue;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("maxRowsPerPage", uniqueKeys.size());
            params.put("uniqueKeys", uniqueKeys);
            params.put("tableName", type.getDbTableName());
            for (VXXSegment vxxSeg : getDao().getAll("getVXXSegments", params, VXXSegment.class)) {
                TransactionUniqueKey uKey = new TransactionUniqueKey()
                        .setCmxTranId(((Number) vxxSeg.remove(Transaction.CMX_TRAN_ID)).longValue())
                        .setRqoProcUtcDateTime((Date) vxxSeg.remove(Transaction.RQO_PROC_UTC_DATETIME));
                try {
                    vxxSeg = decodeFields((String) vxxSeg.remove(Transaction.SMH_MULTI_ORG_NODE_KEY), vxxSeg);
                } catch (SASParsingException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                // Every row is decoded before this filter; a segment whose UVR id is "01" is
                // passed on only if the set holds "V01".
                if (vxxSegments.contains("V" + vxxSeg.getVxxUVRId())) {
                    vxxConsumer.consume(uKey, vxxSeg);
                }
            }
        }
    }

    /**
     * Moves the VXX metadata out of the segment map and parses the encoded bytes into named field values.
     * 
     * @param multiOrgNodeKey the multi-org node key used to look up the user variable field types
     * @param vxxSeg the segment to decode
     * @return the decoded segment
     * @throws SASParsingException if a field cannot be parsed
     */
    private VXXSegment decodeFields(String multiOrgNodeKey, VXXSegment vxxSeg) throws SASParsingException {
        // pull out all of the metadata which will not be returned as parsed generic map values
        vxxSeg.setEncoding((String) vxxSeg.remove("ENCODING"));
        // VXX_BUILD_NUM must be present, or the unboxing throws NullPointerException.
        vxxSeg.setVxxBuildNum(((Number) vxxSeg.remove("VXX_BUILD_NUM")).intValue());
        vxxSeg.setVxxSegIdVersion((String) vxxSeg.remove("VXX_SEG_ID_VERSION"));
        vxxSeg.setVxxUVRId((String) vxxSeg.remove("VXX_UVR_ID"));
        Object val = vxxSeg.remove("ENCODEDBYTES");
        byte[] encodedBytes = null;
        // A String is turned into bytes with the platform default charset; values of any other
        // type leave the segment without encoded bytes.
        if (val != null && val instanceof String) {
            encodedBytes = ((String) val).getBytes();
        } else if (val != null && val instanceof byte[]) {
            encodedBytes = (byte[]) val;
        }
        if (encodedBytes != null) {
            // Boolean.valueOf yields true only for "true" in any case, and false for null;
            // BASE64ENCODED is removed only when bytes exist, otherwise it stays in the map as a
            // field.
            Boolean isBase64Encoded = Boolean.valueOf((String) vxxSeg.remove("BASE64ENCODED"));
            if (isBase64Encoded) {
                encodedBytes = Base64.decodeBase64(encodedBytes);
            }

            vxxSeg.setEncodedBytes(encodedBytes);
        }

        if (encodedBytes != null) {
            ByteBuffer vxxBb = ByteBuffer.wrap(encodedBytes);

            // The layout depends on the node key, the segment id version and the build number read
            // above.
            List<FieldType> userVariableFieldTypes = getTypeModel().getUserVariableFieldTypes(multiOrgNodeKey, vxxSeg.getVxxSegIdVersion(),
                    vxxSeg.getVxxBuildNum());
            Object parsedObj = null;
            for (FieldType fieldType : userVariableFieldTypes) {
                String name = fieldType.getDisplayName();
                if (name == null) {
                    // skip fields without a name
                } else if (vxxBb.hasRemaining()) {
                    // Each field is read from its absolute start position, but hasRemaining tests
                    // the position left by the previous field, so if a parse leaves the buffer at
                    // its end every later field is skipped; a start position past the limit makes
                    // position throw IllegalArgumentException.
                    vxxBb.position(fieldType.getStartPosition().intValue());
                    parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, vxxSeg.getEncodingEnum());
                    // Fields that parse to null are left out of the map rather than stored as
                    // null.
                    if (parsedObj != null) {
                        vxxSeg.put(name, parsedObj);
                    }
                }
            }
        }
        return vxxSeg;
    }

    /**
     * Returns the transaction for the key, creating and registering a new one if none exists yet.
     * 
     * @param uKey the transaction key
     * @param txnMap the transactions gathered so far
     * @return the transaction for the key
     */
    private Transaction getTransaction(TransactionUniqueKey uKey, Map<TransactionUniqueKey, Transaction> txnMap) {
        // Creating on demand lets fixed and VXX rows for the same key, from any table, accumulate
        // on a single Transaction.
        Transaction txn = txnMap.get(uKey);
        if (txn == null) {
            txn = new Transaction();
            txnMap.put(uKey, txn);
        }
        return txn;
    }

    @Override
    public boolean isEmpty() { return true; }
}
