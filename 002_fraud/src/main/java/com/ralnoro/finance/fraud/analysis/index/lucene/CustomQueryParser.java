package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * The classic query syntax over the registered fields: a term or range on a field is built the
 * way that field's type is indexed (numbers as numeric terms), text and any other field as plain
 * text.
 */
public class CustomQueryParser extends QueryParser {
	private final LuceneConfiguration cfg;

	public CustomQueryParser(String defaultField, Analyzer analyzer, LuceneConfiguration cfg) {
		super(defaultField, analyzer);
		this.cfg = cfg;
	}

	/**
	 * Parses the query; allowLeadingWildcard lets a term start with * or ?.
	 */
	public Query parse(String query, boolean allowLeadingWildcard) throws ParseException {
		setAllowLeadingWildcard(allowLeadingWildcard);
		return parse(query);
	}

	private SchemaField registered(String field) {
		return cfg.getIndexType().isRegisteredField(field) ? cfg.getIndexType().getRegisteredField(field) : null;
	}

	@Override
	protected Query newTermQuery(Term term) {
		// a type that builds no term query of its own (text) takes the plain one
		SchemaField lf = registered(term.field());
		Query query = lf != null ? LuceneFieldType.valueOf(lf).newTermQuery(term, lf) : null;
		return query != null ? query : super.newTermQuery(term);
	}

	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
			boolean endInclusive) throws ParseException {
		SchemaField lf = registered(field);
		if (lf != null && lf.isNumber()) {
			return LuceneFieldType.valueOf(lf).getNumericRangeQuery(field, part1, part2, startInclusive, endInclusive, lf);
		}
		return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
	}
}
