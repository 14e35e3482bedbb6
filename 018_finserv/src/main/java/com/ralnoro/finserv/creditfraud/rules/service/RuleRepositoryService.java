package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.SegmentType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The field types the rules of a tenant can use: those of a transaction type's segments (of every
 * type when none is given) that the filter keeps, and the tenant's user fields; the user variable
 * segments' definitions and fields.
 */
public class RuleRepositoryService {
    private final TypeModel typeModel;

    public RuleRepositoryService(TypeModel typeModel) {
        this.typeModel = typeModel;
    }

    public List<FieldType> getFieldTypes(TransactionType txnType, Integer tenantId, Filter<FieldType> filter, String schema) {
        List<FieldType> ret = new ArrayList<FieldType>();
        for (TransactionType type : txnType != null ? Collections.singletonList(txnType) : typeModel.getTransactionTypeModel().getAll()) {
            ret.addAll(typeModel.getAllFieldsByTxnTypeName(String.valueOf(type.getId()), tenantId == null ? null : Long.valueOf(tenantId.longValue()), filter));
        }
        return ret;
    }

    /** The length of the user variable segments: that of their template, V##. */
    public int getSegmentLength() throws ServiceException {
        SegmentType template = typeModel.getSegmentTypeModel().get("V##");
        if (template == null || template.getLength() == null) {
            throw new ServiceException("no user variable segment template V##");
        }
        return template.getLength();
    }

    /** The segment of that version; null when there is none. */
    public SegmentDefinition getSegmentForTenant(String segmentIdVersion) {
        List<SegmentDefinition> segments = typeModel.getFieldTypeModel().getDao().getAll("getSegmentDefinition",
                Collections.singletonMap("segmentIdVersion", segmentIdVersion), SegmentDefinition.class);
        return segments.isEmpty() ? null : segments.get(0);
    }

    /**
     * The segment's fields (only the one of that id when one is given) within the length, defined
     * in the build, by position; none for no segment.
     */
    public List<FieldDefinition> getFieldsForSegmentDefinition(String fieldId, SegmentDefinition segment, int buildId, int segmentLength) {
        if (segment == null) {
            return Collections.emptyList();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fieldId", fieldId);
        params.put("segmentId", segment.getId());
        params.put("buildId", buildId);
        params.put("segmentLength", segmentLength);
        return typeModel.getFieldTypeModel().getDao().getAll("getSegmentFieldDefinitions", params, FieldDefinition.class);
    }
}
