package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.filters.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The field types the rules of a tenant can use: those of a transaction type's segments (of every
 * type when none is given) that the filter keeps, and the tenant's user fields.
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
}
