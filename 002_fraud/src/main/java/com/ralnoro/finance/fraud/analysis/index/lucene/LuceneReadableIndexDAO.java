/*
 * Read-only DAO for Lucene. find, readAll and count run a query built by the configuration against
 * the resource's searcher. initMetadata walks the reader's fields and terms to fill a LuceneIndex.
 * The static find takes its searcher as an argument and is visible to the rest of the package.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Reads values from a Lucene index resource, or from the index under a taxonomy resource.
 */
public class LuceneReadableIndexDAO<V, PK extends Serializable> extends ReadableIndexDAO<V, PK> {
	private final LuceneConfiguration cfg;

	public LuceneReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type);
		this.cfg = (LuceneConfiguration) resource.getIndexConfiguration();
	}

	/**
	 * A taxonomy resource supplies its own searcher. A resource of neither type fails here with
	 * ClassCastException.
	 */
	private IndexSearcher searcher() {
		return getResource() instanceof TaxoReadableIndexResource
				? ((TaxoReadableIndexResource<V, PK>) getResource()).getIndexSearcher()
				: ((LuceneReadableIndexResource<V, PK>) getResource()).getIndexSearcher();
	}

	@Override
	public Collection<V> readAll(String... includeFields) throws Exception {
		// readAll is find with no query string, so it is capped by the same top-n as any search.
		return find(null, includeFields);
	}

	@Override
	public Collection<V> find(String queryString, String... includeFields) throws Exception {
		return find(searcher(), cfg, getType(), queryString, includeFields);
	}

	/**
	 * The stored fields (all, or only includeFields when given) of the first searchable-top-n
	 * matches, each as a new value of the map type.
	 */
	static <V> Collection<V> find(IndexSearcher searcher, LuceneConfiguration cfg, Class<V> type, String queryString,
			String... includeFields) throws Exception {
		// A null or empty includeFields means every stored field is copied.
		List<String> only = includeFields == null || includeFields.length == 0 ? null : Arrays.asList(includeFields);
		List<V> ret = new ArrayList<V>();
		// Only the first getSearchableTopN hits are read, so a larger set of matches is cut off
		// with no sign to the caller.
		for (ScoreDoc hit : searcher.search(cfg.getQuery("*", queryString), cfg.getSearchableTopN()).scoreDocs) {
			// type must be a Map with a public no-argument constructor. Otherwise newInstance
			// throws, or the cast below fails with ClassCastException.
			V value = type.newInstance();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			for (IndexableField field : searcher.doc(hit.doc)) {
				if (only == null || only.contains(field.name())) {
					// Numeric stored fields keep their Number and all others keep their string
					// value. A field stored several times ends with its last value, because put
					// replaces the earlier one.
					map.put(field.name(), field.numericValue() != null ? field.numericValue() : field.stringValue());
				}
			}
			ret.add(value);
		}
		return ret;
	}

	@Override
	public long count(String queryString) throws Exception {
		// count uses the same query as find but is not capped by top-n, so it can exceed the size
		// of find's result.
		return searcher().count(cfg.getQuery("*", queryString));
	}

	/**
	 * The index's document, field and term counts (per field and in all) and its size on disk.
	 */
	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		// The document count is numDocs, so documents that are deleted but not yet merged away are
		// left out.
		IndexReader reader = searcher().getIndexReader();
		index.setNumDocuments(reader.numDocs());
		int numFields = 0;
		long numTerms = 0;
		for (FieldInfo info : MultiFields.getMergedFieldInfos(reader)) {
			numFields++;
			SchemaField field = cfg.getIndexType().getRegisteredField(info.name);
			// A field counts as numeric only when it is registered as a number; an unregistered
			// field is counted as text.
			long count = countTerms(MultiFields.getTerms(reader, info.name), field != null && field.isNumber());
			index.add(info.name, new FieldTermCount(info.name, count));
			numTerms += count;
		}
		index.setNumFields(numFields);
		// The total is summed as a long but stored as an int, so a total above Integer.MAX_VALUE
		// wraps around.
		index.setNumTerms((int) numTerms);
		// Disk size is the size of the LuceneIndex's own root directory, not something taken from
		// the reader.
		index.setDiskSize(FileUtils.sizeOfDirectory(index.getIndexRootDir()));
		return index;
	}

	/** The distinct values: a number field's lower-precision (trie) terms are left out. */
	private static long countTerms(Terms terms, boolean number) throws IOException {
		if (terms == null) {
			return 0;
		}
		long count = 0;
		TermsEnum te = terms.iterator();
		BytesRef term;
		while ((term = te.next()) != null) {
			// For a numeric field, the first byte of each term marks its shift. Full-precision
			// terms start with SHIFT_START_LONG or SHIFT_START_INT; the lower-precision trie terms
			// carry other markers. Example: a long field with precision step 4 writes up to 16
			// terms per value, and only the one starting with SHIFT_START_LONG is counted.
			byte shift = term.bytes[term.offset];
			// Text fields count every term, so for them the count is the number of distinct terms.
			if (!number || shift == NumericUtils.SHIFT_START_LONG || shift == NumericUtils.SHIFT_START_INT) {
				count++;
			}
		}
		return count;
	}
}
