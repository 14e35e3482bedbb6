/*
 * Abstract Spring configuration that subclasses complete to decide which tables and fields are
 * indexed, searched, faceted or stored, and to build index resources and the DAOs over them. A
 * caller first obtains a readable or writable resource for a schema and resource name, then passes
 * it to the matching DAO factory. Facet DAOs come either from the Taxo resources or, through the
 * DocValue factories, from plain resources. Two concrete helpers check field-name lists for the
 * rule-accessible tag and apply inclusion and exclusion lists to custom fields.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.BaseConfiguration;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public abstract class IndexConfiguration extends BaseConfiguration {
	private static final long serialVersionUID = 1L;
	/**
	 * Matched case-insensitively by containsRuleAccessibleTag but exactly, through List.contains,
	 * in checkCustomFieldIndexable, so a lower-case tag in an inclusion or exclusion list is not
	 * recognised there.
	 */
	private static final String RULE_ACCESSIBLE = "@RULEACCESSIBLE";

	public abstract boolean isIndexableTable(String tableName);

	public abstract boolean isSearchable(String fieldName);

	public abstract boolean isFacetable(String fieldName);

	public abstract boolean isStorable(String fieldName);

	public abstract boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model);

	public abstract boolean isIndexable(String fieldName, FieldType fieldType, Application app,
	        Collection<String> includedFields);

	/**
	 * True when the field names carry the "@RULEACCESSIBLE" tag, in any case.
	 */
	public boolean containsRuleAccessibleTag(Collection<String> fieldNames) {
		// An empty collection yields false; a null one throws NullPointerException.
		for (String name : fieldNames) {
			if (RULE_ACCESSIBLE.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A custom field of the model is indexable when no exclusion names it (by name, "*", or
	 * "@RULEACCESSIBLE" for a rule-accessible field) and an inclusion does. A null name or type, or
	 * one that is not a user or extra user field of the model, is never indexable.
	 */
	protected boolean checkCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model,
	        List<String> inclusions, List<String> exclusions) {
		// The null checks short-circuit before the model is used; with a non-null name and type, a
		// null model throws.
		if (fieldName == null || fieldType == null || !(model.isUserField(fieldType) || model.isExtraUserField(fieldType))) {
			return false;
		}
		boolean isRuleAccessible = fieldType.isRuleAccessible();
		// Exclusions are checked first so they win: with inclusions ["*"] and exclusions
		// ["amount"], "amount" is rejected and every other user field passes.
		if (exclusions.contains(WILDCARD) || exclusions.contains(fieldName)
		        || (exclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible)) {
			return false;
		}
		// Empty inclusions leave every field unindexed.
		return inclusions.contains(WILDCARD) || inclusions.contains(fieldName)
		        || (inclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible);
	}

	public abstract <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
	        WritableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
	        ReadableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	/**
	 * Each resource factory pairs with a DAO factory that takes that resource type; the overload
	 * used is chosen by the resource's declared type at compile time.
	 */
	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
	        FacetReadableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
	        FacetWritableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
	        ReadableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
	        WritableIndexResource<V, PK> resource, Class<V> valueType);

}
