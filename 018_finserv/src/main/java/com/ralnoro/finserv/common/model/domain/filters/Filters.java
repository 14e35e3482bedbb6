/*
 * Compiles a SpEL selection once from a condition string and applies it to collections. The
 * condition is wrapped so that it is evaluated against each element and only the matches are kept.
 * apply binds the collection to a variable named after the element class's simple name and
 * evaluates in a read-only context that allows instance methods.
 */
package com.ralnoro.finserv.common.model.domain.filters;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

public class Filters<T> {
	private Expression		exp;
	private String			typeName;

	public Filters(String filterExpression, Class<T> typeClass) {
		this.typeName = typeClass.getSimpleName();
		this.exp = createExpression(filterExpression, typeName, false);
	}

	public List<T> apply(Collection<T> values) {
		// A new context is built for each call, while the parsed expression is reused.
		SimpleEvaluationContext ctx = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
		ctx.setVariable(this.typeName, values);
		return (List<T>) exp.getValue(ctx, List.class);
	}

	/**
	 * Builds the expression text. For FieldType and isRuleAccessible()==true the text is
	 * #FieldType.?[isRuleAccessible()==true]. With projection true the brackets become .![...],
	 * which maps each element instead of selecting.
	 */
	protected Expression createExpression(String filterExpStr, String typeName, boolean projection) {
		SpelExpressionParser parser = new SpelExpressionParser();
		StringBuilder selectionVariable = new StringBuilder();
		selectionVariable.append("#");
		selectionVariable.append(typeName);
		if (projection == false)
			selectionVariable.append(".?[");
		else
			selectionVariable.append(".![");
		selectionVariable.append(filterExpStr);
		selectionVariable.append("]");
		Expression exp = parser.parseExpression(selectionVariable.toString());
		return exp;
	}

	/**
	 * Demonstration entry point that builds three sample fields and prints what the
	 * TransactionFieldsFilter keeps.
	 */
	public static void main(String[] args) {
		FieldType e1 = new FieldType(1l, "name1", null);
		e1.setRuleAccessible('1');
		FieldType e2 = new FieldType(2l, "name2", null);
		e2.setRuleAccessible('0');
		FieldType e3 = new FieldType(3l, "name3", null);
		e3.setRuleAccessible('1');
		List<FieldType> list = new ArrayList<FieldType>();
		list.add(e1);
		list.add(e2);
		list.add(e3);
		TransactionFieldsFilter f = new TransactionFieldsFilter(
				"ruleAccessible=false");
		Filters<FieldType> f2 = new Filters<FieldType>(
				"ruleAccessible == new Character('1')", FieldType.class);
		Filters<FieldType> f3 = new Filters<FieldType>(
				"isRuleAccessible()==true", FieldType.class);
		List<FieldType> apply = f.apply(list);
		System.out.println(apply);
	}

}
