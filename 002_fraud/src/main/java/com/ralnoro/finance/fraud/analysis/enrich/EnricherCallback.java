/*
 * Base for callbacks that enrich transaction data before it goes on to the downstream callback cb.
 * A single record is wrapped in a one-element list and sent to the list form of callback, and
 * flush is passed straight to cb. The call method builds three segment consumers over the given
 * data map. It then asks the field type model which segments each field kind needs, and has the
 * transaction model fill those segments for the given keys. The one-argument constructor leaves
 * fields and typeModel null, so call needs an instance built with the four-argument constructor.
 */
package com.ralnoro.finance.fraud.analysis.enrich;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.ConsumerSegment;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class EnricherCallback extends AbstractResultCallback<IndexableMap> {

	private static final Logger trace = Logger.getLogger(EnricherCallback.class);
	protected final ResultCallback<IndexableMap> cb;
	private final int batchSize;
	private Collection<String> fields;
	private TypeModel typeModel;
	private static final boolean includeXX = true;
	private boolean customFieldExists;
	
	public EnricherCallback(ResultCallback<IndexableMap> cb) {
		this.cb = cb;
		// getBatchSize returns -1 for callbacks built this way.
		this.batchSize = -1;
		this.customFieldExists = false;
	}

	public EnricherCallback(ResultCallback<IndexableMap> cb, int batchSize, Collection<String> fields, TypeModel typeModel) {
		this.cb = cb;
		this.batchSize = batchSize;
		this.fields = fields;
		this.typeModel = typeModel;
		// Computed once here; fields must not be null, because potentialCustomField iterates over
		// it.
		this.customFieldExists = potentialCustomField(fields);
	}
	protected boolean isCustomFieldExists() {
		return customFieldExists;
	}

	/**
	 * Returns true if at least one field passes FieldTypeKind.isVIOxxOnly, and false for an empty
	 * collection. For example, with ["a", "b"] where only "b" qualifies, the flag stays false
	 * after "a" and turns true at "b".
	 */
	private boolean potentialCustomField(Collection<String> fields) {
		boolean isCustomField = false;
		for (String field:fields) {
			// The loop does not stop early: once the flag is true it stays true for the remaining
			// fields.
			isCustomField = FieldTypeKind.isVIOxxOnly(field) ? true : isCustomField;
		}
		return isCustomField;
	}

	protected Map<TransactionUniqueKey, Map<String, ?>> call(
			List<TransactionUniqueKey> uniqueKeys, Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
		
		// All three consumers wrap the same dataMap, so the segments filled by updateXXSegments
		// land in the map this method returns.
		ConsumerSegment.VXXConsumer vxxConsumer = new ConsumerSegment.DefaultVXXConsumer(dataMap, getTypeModel().getTransactionModel());
		ConsumerSegment.IXXConsumer ixxConsumer = new ConsumerSegment.DefaultIXXConsumer(dataMap, getTypeModel().getTransactionModel());
		ConsumerSegment.OXXConsumer oxxConsumer = new ConsumerSegment.DefaultOXXConsumer(dataMap, getTypeModel().getTransactionModel());
		
		// Each lookup asks for the segments of one field kind only (input client, output client,
		// user), restricted to the configured fields.
		Set<String> ixxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[]{FieldTypeKind.INPUT_CLIENT_VAR_KIND});
		Set<String> oxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[]{FieldTypeKind.OUTPUT_CLIENT_VAR_KIND});
		Set<String> vxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[]{FieldTypeKind.USER_VAR_KIND});

		// includeXX is a constant true, so this call always asks for XX segments to be included.
		getTypeModel().getTransactionModel().updateXXSegments(
					uniqueKeys, fields, includeXX, null, 
					vxxConsumer, vxxFieldTypeSegments,
					ixxConsumer, ixxFieldTypeSegments,
					oxxConsumer, oxxFieldTypeSegments
					);

		return dataMap;
				
	}
	
	@Override
	public void callback(IndexableMap data) {
		callback(Arrays.asList(data));
	}

	@Override
	public void flush() {
		cb.flush();
	}
	
	
	public TypeModel getTypeModel() {
		return typeModel;
	}

	protected int getBatchSize() {
		return batchSize;
	}
	
}
