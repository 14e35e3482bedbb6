/*
 * Facet DAO for Lucene indexes whose facet fields are sorted-set doc values, so counting needs no
 * taxonomy index. The query runs once into a FacetsCollector. The counts then come from the main
 * index's doc values and go through the inherited getResults, which takes the limit and output
 * fields.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Facet counts of a Lucene index from the sorted-set doc values of its facet fields.
 */
public class DocValuesReadableIndexDAO<V, PK extends Serializable> extends LuceneFacetReadableIndexDAO<V, PK> {
	private final LuceneReadableIndexResource<V, PK> ir;

	public DocValuesReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type, (LuceneConfiguration) resource.getIndexConfiguration());
		// Both this cast and the configuration cast above need a Lucene resource and
		// configuration. Any other kind fails with ClassCastException at construction.
		this.ir = (LuceneReadableIndexResource<V, PK>) resource;
	}

	@Override
	public IndexSearcher getLuceneSearcher() throws IndexException {
		return ir.getIndexSearcher();
	}

	@Override
	public List<FacetResult> facetsOnly(Query query, SearchPayloadDTO payload, int limit, String... outputFields)
			throws IndexException, IOException {
		FacetsCollector fc = new FacetsCollector();
		IndexSearcher searcher = ir.getIndexSearcher();
		// The collector only records which documents matched. Limit and output fields apply later,
		// when the results are read.
		searcher.search(query, fc);

		// The reader state is rebuilt on each call from the reader the query just ran on, so hits
		// and counts come from the same view of the index.
		Facets facets = new SortedSetDocValuesFacetCounts(
				new DefaultSortedSetDocValuesReaderState(searcher.getIndexReader()), fc);
		return getResults(facets, limit, outputFields);
	}
}
