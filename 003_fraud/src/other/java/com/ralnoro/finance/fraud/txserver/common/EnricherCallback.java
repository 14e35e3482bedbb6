package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.ConsumerSegment;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ResultCallback implementor that enriches transaction data with XX segments.
 */
public abstract class EnricherCallback implements	  ResultCallback<Map<String, ?>> {
	 
	private static final Logger trace = Logger.getLogger(EnricherCallback.class);
	protected final ResultCallback<Map<String, ?>> cb;
	private final int batchSize;
	private Collection<String> fields;
	private TypeModel typeModel;
	private static final boolean includeXX = true;
	private boolean customFieldExists;
	

	/**
	 * Constructor.
	 * 
	 * @param cb
	 *            Callback delegate to be used with processed data.
	 */
	public EnricherCallback(ResultCallback<Map<String, ?>> cb) {
		// With this constructor, fields and typeModel stay null and batchSize is -1. call() needs
		// the four-argument constructor.
		this.cb = cb;
		batchSize = -1;
		customFieldExists = false;
		
	}

	/**
	 * Constructor.
	 * 
	 * @param cb
	 *            Callback delegate to be used with processed data.
	 * @param batchSize
	 *            Batch size to be used with server.
	 * @param fields
	 *            Fields to be enriched.
	 * @param typeModel
	 *            Type model providing transaction and field type models.
	 */
	public EnricherCallback(ResultCallback<Map<String, ?>> cb, int batchSize, Collection<String> fields,
			TypeModel typeModel) {
		this.cb = cb;
		this.batchSize = batchSize;
		this.fields = fields;
		this.typeModel = typeModel;
		// fields must not be null, since every entry is checked.
		this.customFieldExists = potentialCustomField(fields);
		
	}

	/**
	 * @return boolean value indicating custom field exists
	 */
	protected boolean isCustomFieldExists() {
		return customFieldExists;
	}

	/**
	 * @param fields field names to check
	 * @return true if any field name has the custom field form "_X_..."
	 */
	private boolean potentialCustomField(Collection<String> fields) {
		boolean isCustomField = false;
		for (String f : fields) {
			// The non-short-circuit "|" still checks every field. "_A_AMOUNT" matches, while
			// "A_AMOUNT" and "_AB_X" do not.
			isCustomField = f.matches("^_[A-Za-z]_.*") | isCustomField;
		}
		return isCustomField;
	}
	/**
	 * One consumer per segment kind (V, I, O) is built over the same dataMap. The segments for
	 * each kind are chosen from fields. dataMap is updated in place, and the same map is returned.
	 */
	protected Map<TransactionUniqueKey, Map<String, ?>> call(List<TransactionUniqueKey> uniqueKeys, final Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
		
		ConsumerSegment.VXXConsumer vxxConsumer = new ConsumerSegment.DefaultVXXConsumer(dataMap, getTypeModel().getTransactionModel());
		ConsumerSegment.IXXConsumer ixxConsumer = new ConsumerSegment.DefaultIXXConsumer(dataMap, getTypeModel().getTransactionModel());
		ConsumerSegment.OXXConsumer oxxConsumer = new ConsumerSegment.DefaultOXXConsumer(dataMap, getTypeModel().getTransactionModel());

		Set<String> ixxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields,
				new FieldTypeKind[] { FieldTypeKind.INPUT_CLIENT_VAR_KIND });
		Set<String> oxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields,
				new FieldTypeKind[] { FieldTypeKind.OUTPUT_CLIENT_VAR_KIND });
		Set<String> vxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields,
				new FieldTypeKind[] { FieldTypeKind.USER_VAR_KIND });

		// includeXX is always true here.
		getTypeModel().getTransactionModel().updateXXSegments(uniqueKeys, fields, includeXX, null,
				vxxConsumer, vxxFieldTypeSegments,
				ixxConsumer, ixxFieldTypeSegments,
				oxxConsumer, oxxFieldTypeSegments);

		return dataMap;
		
	}
	
	
	@Override
	public void flush() {
		// Flushing only forwards to the delegate, so buffered output lives there.
		cb.flush();		
	}

	public TypeModel getTypeModel() {
		return typeModel;
	}
	protected int getBatchSize() {
		return batchSize;
	}
}
