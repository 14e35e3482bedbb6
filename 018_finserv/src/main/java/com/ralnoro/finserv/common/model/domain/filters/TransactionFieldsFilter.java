/*
 * Adapts Filters to the Filter interface for field types. It keeps only rule-accessible fields by
 * default and rewrites a shorthand condition.
 */
package com.ralnoro.finserv.common.model.domain.filters;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.Collection;
import java.util.List;

public class TransactionFieldsFilter implements Filter<FieldType>{
	private Filters<FieldType> filters;
	public TransactionFieldsFilter(String filterString){
		//rules pull by default only the rule accessible fields...
		if(filterString==null || filterString.isEmpty())
			filterString="isRuleAccessible()==true";
		// Shorthand rewrite: ruleAccessible=false becomes isRuleAccessible()==false.
		filterString=filterString.replace("ruleAccessible=", "isRuleAccessible()==");
		this.filters = new Filters<FieldType>
			(filterString, FieldType.class); //filters will always be present
	}
	@Override
	public List<FieldType> apply(Collection<FieldType> values) {
		if(filters==null)
			return (List<FieldType>) values;
		return this.filters.apply(values);
	}

}
