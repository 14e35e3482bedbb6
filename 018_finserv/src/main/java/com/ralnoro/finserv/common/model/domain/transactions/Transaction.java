package com.ralnoro.finserv.common.model.domain.transactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the fixed and VXX segments read for one transaction, plus its key values. The key values
 * are kept apart from the segments and only appear in field maps when asked for by name.
 */
public class Transaction implements Serializable {
    private static final long serialVersionUID = -62342771984566618L;
    public static final String CMX_TRAN_ID = "CMX_TRAN_ID";
    private Long cmxTranId;
    public static final String RQO_PROC_UTC_DATETIME = "RQO_PROC_UTC_DATETIME";
    private Date rqoProcUtcDateTime;
    public static final String SMH_MULTI_ORG_NODE_KEY = "SMH_MULTI_ORG_NODE_KEY";
    private String smhMultiOrgNodeKey;

    private List<Segment> fixedSegments;
    private List<VXXSegment> vxxSegments = new ArrayList<>();

    public Transaction() {
        this.fixedSegments = new ArrayList<>();
    }

    public Long getCmxTranId() {
        return cmxTranId;
    }

    public void setCmxTranId(Long cmxTranId) {
        this.cmxTranId = cmxTranId;
    }

    public Date getRqoProcUtcDateTime() {
        return rqoProcUtcDateTime;
    }

    public void setRqoProcUtcDateTime(Date rqoProcUtcDateTime) {
        this.rqoProcUtcDateTime = rqoProcUtcDateTime;
    }

    public String getSmhMultiOrgNodeKey() {
        return smhMultiOrgNodeKey;
    }

    public void setSmhMultiOrgNodeKey(String smhMultiOrgNodeKey) {
        this.smhMultiOrgNodeKey = smhMultiOrgNodeKey;
    }

    public void addFixedSegment(Segment segment) {
        // A null segment is ignored. An added segment is linked back to this transaction.
        if (segment != null) {
            fixedSegments.add(segment);
            segment.setParent(this);
        }
    }

    public Map<String, Object> getAllFixedFields() {
        return getAllFixedFields(null);
    }

    /**
     * Obtain *ALL* of the fixed fields in the transaction.
     * 
     * NOTE: This could be a fairly large list of fields. Consider using getAllFields( includeFieldsOnly ) instead.
     * 
     * @param includeFieldsOnly the field names to include, or null for all fields
     * @return the fixed field values by name
     */
    public Map<String, Object> getAllFixedFields(Collection<String> includeFieldsOnly) {
        Map<String, Object> ret = getAllFields(includeFieldsOnly, fixedSegments);
        return ret;
    }

    public Map<String, Object> getAllFields(Collection<String> includeFieldsOnly, List<Segment> segments) {
        Map<String, Object> ret = new HashMap<>();
        for (Segment segment : segments) {
            if (includeFieldsOnly != null) {
                for (String includeField : includeFieldsOnly) {
                    if (segment.containsKey(includeField)) {
                        ret.put(includeField, segment.get(includeField));
                    }
                }
            } else {
                // Segments are merged in list order, so a later segment overwrites an earlier
                // one's value for the same field name.
                ret.putAll(segment);
            }
        }

        // Added last so the key values win over any segment field of the same name. With a null
        // filter nothing is added, so the unfiltered maps hold no key values.
        Map<String, Object> allKeyFields = getAllKeyFields(includeFieldsOnly);
        ret.putAll(allKeyFields);
        return ret;
    }

    public void addVXXSegment(VXXSegment segment) {
        if (segment != null) {
            vxxSegments.add(segment);
            segment.setParent(this);
        }
    }

    /**
     * Iterate each of the VXX Segments to gather the values of the VXX fields
     * 
     * @param includeFieldsOnly the field names to include, or null for all fields
     * @return the VXX field values by name
     */
    public Map<String, Object> getAllVXXFields(Collection<String> includeFieldsOnly) {
        // Copied into a List<Segment> because a List<VXXSegment> cannot be passed where a
        // List<Segment> is expected.
        Map<String, Object> ret = getAllFields(includeFieldsOnly, new ArrayList<Segment>(vxxSegments));
        return ret;
    }

    public Map<String, Object> getAllKeyFields(Collection<String> includeFieldsOnly) {
        Map<String, Object> ret = new HashMap<>();
        // Only CMX_TRAN_ID and RQO_PROC_UTC_DATETIME can be returned here. The node key never is.
        if (includeFieldsOnly != null) {
            // ONLY ADD VALUES IN THE FILTERED SET... DEFAULT TO THESE NOT BEING DESIRED.
            if (includeFieldsOnly.contains(CMX_TRAN_ID)) {
                ret.put(CMX_TRAN_ID, getCmxTranId());
            }
            if (includeFieldsOnly.contains(RQO_PROC_UTC_DATETIME)) {
                ret.put(RQO_PROC_UTC_DATETIME, getRqoProcUtcDateTime());
            }
        }
        return ret;
    }

    /**
     * Obtain all of the fields; fixed and VXX Segments.
     * 
     * @param includeFieldsOnly the field names to include, or null for all fields
     * @return an unmodifiable map of the field values by name
     */
    public Map<String, Object> getAllFields(Collection<String> includeFieldsOnly) {
        Map<String, Object> ret = new HashMap<>();
        ret.putAll(getAllFixedFields(includeFieldsOnly));
        // VXX values are applied after the fixed ones, so a VXX field replaces a fixed field of
        // the same name.
        ret.putAll(getAllVXXFields(includeFieldsOnly));
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Obtain all of the fields present in the Transaction Object.
     * 
     * @return an unmodifiable map of the field values by name
     */
    public Map<String, Object> getAllFields() {
        Map<String, Object> ret = new HashMap<>();
        ret.putAll(getAllFixedFields(null));
        ret.putAll(getAllVXXFields(null));
        return Collections.unmodifiableMap(ret);
    }

    @Override
    public String toString() {
        return "Transaction [cmxTranId=" + cmxTranId + ", rqoProcUtcDateTime=" + rqoProcUtcDateTime + ", smhMultiOrgNodeKey=" + smhMultiOrgNodeKey
                + ", fixedSegments=" + fixedSegments + ", vxxSegments=" + vxxSegments + "]";
    }

}
