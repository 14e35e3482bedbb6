/*
 * Holds the in-memory tree of transaction, component, segment and field types, built from the
 * framework DAO, and answers field lookups over it. The constructor creates one sub-model per
 * level, each given this object as a back reference, plus transaction and runtime rule models.
 * init must then run before any lookup: it loads each level into an id map and links the levels
 * through three id-mapping queries. The two field lookups walk from transaction to components,
 * segments and fields, pass each segment's fields through a Filter, add a business unit's user
 * fields, and return the distinct result.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.common.model.domain.filters.DefaultFilter;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * The goal is to provide access to the structure of message types
 */
@Named("messageModel")
@Component
@ComponentScan
public class TypeModel implements Serializable {

      /**
       * Warning pattern for a mapping row whose referenced type is absent. The number,# format
       * prints ids without grouping separators, so TransactionType id 12 with ComponentType id
       * 3400 reads Not.Found.TransactionType.ID.12.For.ComponentType.ID.3400.
       */
      private static final String DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3 = "Not.Found.{0}.ID.{1,number,#}.For.{2}.ID.{3,number,#}";

      /** bean name */
      public static final String BEAN_NAME = "messageModel";

	private static final Logger trace = Logger.getLogger(TypeModel.class);
      /**
       * Query names passed to DAO.getAll in init; each returns IDMapperType rows that pair a
       * primary id with a secondary id.
       */
      private static final String GET_FIELD_SEGMENT_MAPPINGS = "getFieldSegmentMappings";
      private static final String GET_COMPONENT_SEGMENT_MAPINGS = "getComponentSegmentMapings";
      private static final String GET_TRANSACTION_COMPONENT_MAPPINGS = "getTransactionComponentMappings";

      private static final long serialVersionUID = 937871646556018594L;

	private DAO dao;
	private TransactionTypeModel transactionTypeModel;
	private ComponentTypeModel componentTypeModel;
	private SegmentTypeModel segmentTypeModel;
	private FieldTypeModel fieldTypeModel;
	private TransactionModel transactionModel;
	private RuntimeRuleModel runtimeRuleModel;

	/**
	 * Two DAOs are injected by name. txDao goes to the transaction type and transaction models,
	 * and dao goes to every other model and to init's mapping queries. The sub-models are built
	 * here but hold no loaded data until init runs.
	 */
	@Inject
	public TypeModel(@Named("frameworkdao") final DAO dao, @Named("frameworkTxdao") final DAO txDao){
		this.dao = dao;
		this.transactionTypeModel = new TransactionTypeModel(dao, txDao, this);
		this.componentTypeModel = new ComponentTypeModel(dao, this);
		this.segmentTypeModel = new SegmentTypeModel(dao, this);
		this.fieldTypeModel = new FieldTypeModel(dao, this);
		this.transactionModel = new TransactionModel(txDao, this);
		this.runtimeRuleModel = new RuntimeRuleModel(dao);
	}
	/**
	 * Must run once after construction and before any lookup. The four base loads come first
	 * because the mapping loops resolve ids against the maps they return. A mapping row that names
	 * an id absent from either map is logged by validated and skipped, so it does not fail the
	 * load.
	 */
	public void init(){
        // Simple class names, used only as labels in the warnings.
        final String transactionTypeName = TransactionType.class.getSimpleName();
		final String segmentTypeName = SegmentType.class.getSimpleName();
		final String componentTypeName = ComponentType.class.getSimpleName();
		final String fieldTypeName = FieldType.class.getSimpleName();
		
        //load the base data into the model
      final Map<Long, FieldType> fieldTypeMap = this.fieldTypeModel.init();
      final Map<Long, ComponentType> componentTypeMap = this.componentTypeModel.init();
      final Map<Long, SegmentType> segmentTypeMap = this.segmentTypeModel.init();
      final Map<Long, TransactionType> transactionTypeMap = this.transactionTypeModel.init();

      //load the mappings
      final List<IDMapperType> txnCompMappings = this.dao.getAll(GET_TRANSACTION_COMPONENT_MAPPINGS, null, IDMapperType.class);
      final List<IDMapperType> compSegMappings = this.dao.getAll(GET_COMPONENT_SEGMENT_MAPINGS, null, IDMapperType.class);
      final List<IDMapperType> fieldSegMappings = this.dao.getAll(GET_FIELD_SEGMENT_MAPPINGS, null, IDMapperType.class);

      //map in parents to children, ensuring that they are present in the maps
      for(final IDMapperType type : txnCompMappings){
        final TransactionType transactionType = transactionTypeMap.get(type.getPrimaryId());
        final ComponentType componentType = componentTypeMap.get(type.getSecondaryId());
        if(this.validated(transactionTypeName, transactionType, componentTypeName, componentType, type)){
          transactionType.addComponentType(componentType);
	    }
      }
      // Here the primary id is the component and the secondary id is the segment, and the link is
      // recorded on the segment side.
      for(final IDMapperType type : compSegMappings){
        final ComponentType componentType = componentTypeMap.get(type.getPrimaryId());
        final SegmentType segmentType = segmentTypeMap.get(type.getSecondaryId());
        if(this.validated(componentTypeName, componentType, segmentTypeName, segmentType, type)){
        	segmentType.addComponentType(componentType);
        }
      }
      // Field rows carry the field id as primary and the segment id as secondary; each field gets
      // that segment as its parent.
      for(final IDMapperType type : fieldSegMappings){
        final FieldType fieldType = fieldTypeMap.get(type.getPrimaryId());
        final SegmentType segmentType = segmentTypeMap.get(type.getSecondaryId());
        if(this.validated(fieldTypeName, fieldType, segmentTypeName, segmentType, type)){
          fieldType.setParent(segmentType);
        }
      }
    }

    /**
     * Gets an accumulated list of all fields attached to a transaction chain.
     */
	public List<FieldType> getAllFieldsByTxnTypeName(final String txnTypeName, final Long businessUnitId, Filter<FieldType> filter) {
		// A null filter is replaced by DefaultFilter, so every segment's fields still pass through
		// filter.apply.
		if (filter == null) {
			filter = new DefaultFilter<FieldType>();
		}
		// The set drops fields reached through more than one component or segment, using FieldType
		// equality; 1500 is only the initial capacity.
		final Set<FieldType> distinctSet = new HashSet<FieldType>(1500);
		// txnTypeName is tried first as the business key and then as an id string. If neither
		// matches, the result holds only the user fields.
		TransactionType txnType = this.getTransactionTypeModel().getByKey(txnTypeName);
		if (txnType == null) {
			txnType = this.getTransactionTypeModel().getByIDString(txnTypeName);
		}
		if (txnType != null) {
			final List<ComponentType> compTypes = txnType.getComponentTypes();
			if (compTypes != null) {
				for (final ComponentType compType : compTypes) {
					final List<SegmentType> segTypes = compType.getSegments();
					if (segTypes != null) {
						for (final SegmentType segType : segTypes) {
							// filter.apply may return null, and that segment then adds nothing.
							final List<FieldType> fieldTypes = filter.apply(segType.getAllFieldTypes());
							if (fieldTypes != null) {
								distinctSet.addAll(fieldTypes);
							}
						}
					}
				}
			}
		}
		// now get all user fields for this Business Unit
		if (businessUnitId != null) {
			// User fields are added without filtering, and the business unit id is passed as its
			// decimal string.
			final List<FieldType> userFields = this.getFieldTypeModel().findAllUserFields(String.valueOf(businessUnitId));
			distinctSet.addAll(userFields);
		}
		// Returns a fixed-size list whose order is the set's iteration order, which is not
		// defined.
		final FieldType[] array = distinctSet.toArray(new FieldType[] {});
		return Arrays.asList(array);
	}

	/**
	 * Projects a list of component type keys into segment identifier and extracts the
	 * distinct field type list out of the db.
	 */
	public List<FieldType> getFieldTypesByCompTypeNames(final List<String> compKeys, final Long businessUnitId, Filter<FieldType> filter ) {
		// Same flow as getAllFieldsByTxnTypeName, but it starts from component keys, and an
		// unknown key is skipped.
		if (filter == null) {
			filter = new DefaultFilter<FieldType>();
		}
		// all the field types for these components
		final Set<FieldType> distinctSet = new HashSet<FieldType>(1500);
		for (final String compKey : compKeys) {
			final ComponentType compType = this.getComponentTypeModel().getByKey(compKey);
			if (compType != null) {
				final List<SegmentType> segTypes = compType.getSegments();
				if (segTypes != null) {
					for (final SegmentType segType : segTypes) {
						final List<FieldType> fieldTypes = filter.apply(segType.getAllFieldTypes());
						if (fieldTypes != null) {
							distinctSet.addAll(fieldTypes);
						}
					}
				}
			}
		}
		// now get all user fields for this Business Unit
		if (businessUnitId != null) {
			final List<FieldType> userFields = this.getFieldTypeModel().findAllUserFields(String.valueOf(businessUnitId));
			distinctSet.addAll(userFields);
		}
		final FieldType[] array = distinctSet.toArray(new FieldType[] {});
		return Arrays.asList(array);
	}

	/**
	 * Looks up the segment stored under the template key V## and passes its length to the field
	 * model. A missing template throws IllegalArgumentException, and a null field list comes back
	 * as an empty list.
	 */
	public List<FieldType> getUserVariableFieldTypes(final String multiOrgNodeKey, final String segmentIdVersion, final Integer buildId) {
		final String uvSegmentTemplate = "V##";
		final SegmentType segmentType = this.getSegmentTypeModel().get(uvSegmentTemplate);
		if (segmentType == null) {
			throw new IllegalArgumentException("Unable to get Segment Template:" + uvSegmentTemplate);
		}
		List<FieldType> userVariableFieldTypes = this.getFieldTypeModel().getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion, segmentType.getLength(), buildId);
		if (userVariableFieldTypes == null) {
			userVariableFieldTypes = new ArrayList<FieldType>(0);
		}
		return userVariableFieldTypes;
	}

    /**
     *
      * @param o1Name        The first MessageType name
      * @param o1            The first MessageType object
      * @param o2Name        The second MessageType name
      * @param o2            The second MessageType object
      * @param type            The IDMapperType object which did the lookup
      * @return                Whether or not both objects were found.
      */
	private boolean validated(final String o1Name, final MessageType o1, final String o2Name, final MessageType o2, final IDMapperType type) {
		// Both sides are checked, so a row missing both types logs two warnings. The second
		// message swaps the names and ids so that the missing type is named first.
		boolean validated = true;
		if(o1 == null) {
			final String msg = MessageFormat.format(DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3, o1Name, type.getPrimaryId(), o2Name,
					type.getSecondaryId());
			trace.warn(msg);
			validated = false;
		}
		if(o2 == null) {
			final String msg = MessageFormat.format(DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3, o2Name, type.getSecondaryId(), o1Name,
					type.getPrimaryId());
			trace.warn(msg);
			validated = false;
		}
		return validated;
	}
	public TransactionTypeModel getTransactionTypeModel() {
		return this.transactionTypeModel;
	}

	public ComponentTypeModel getComponentTypeModel() {
		return this.componentTypeModel;
	}

	public SegmentTypeModel getSegmentTypeModel() {
		return this.segmentTypeModel;
	}

	public FieldTypeModel getFieldTypeModel() {
		return this.fieldTypeModel;
	}

	public TransactionModel getTransactionModel() {
		return this.transactionModel;
	}

	public RuntimeRuleModel getRuntimeRuleModel() {
		return this.runtimeRuleModel;
	}

	/**
	 * Maps the message types by name, skipping those without a name.
	 */
	<T extends MessageType> Map<String, T> getMessageTypeMapByBusinessKey(final List<T> list) {
		// ConcurrentHashMap rejects null keys, which is why nameless types are skipped. If two
		// types share a name, the later one replaces the earlier.
		final Map<String, T> ret = new ConcurrentHashMap<String, T>();
		for (final T messageType : list) {
			if (messageType.getName() != null) {
				ret.put(messageType.getName(), messageType);
			}
		}
		return ret;
	}

	/**
	 * Maps the message types by id.
	 */
	<T extends MessageType> Map<Long, T> getMessageTypeMapById(final List<T> list) {
		// Ids must be non-null, because ConcurrentHashMap rejects null keys. If two types share an
		// id, the last one in the list is kept.
		final Map<Long, T> ret = new ConcurrentHashMap<Long, T>();
		for (final T messageType : list) {
			ret.put(messageType.getId(), messageType);
		}
		return ret;
	}
}
