/*
 * Counts facet values for a Lucene query by running the search into a facet collector, then
 * reading category counts through the resource's taxonomy reader and facet configuration.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Facet counts of a Lucene index from its taxonomy.
 */
public class TaxoReadableIndexDAO<V, PK extends Serializable> extends LuceneFacetReadableIndexDAO<V, PK> {
	private final TaxoReadableIndexResource<V, PK> ir;

	public TaxoReadableIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type) {
		// The resource's index configuration must be a LuceneConfiguration for this cast to
		// succeed.
		super(resource, type, (LuceneConfiguration) resource.getIndexConfiguration());
		// The resource must be taxonomy-backed; otherwise this cast throws ClassCastException.
		this.ir = (TaxoReadableIndexResource<V, PK>) resource;
	}

	@Override
	public IndexSearcher getLuceneSearcher() throws IndexException {
		return ir.getIndexSearcher();
	}

	@Override
	public List<FacetResult> facetsOnly(Query query, SearchPayloadDTO payload, int limit, String... outputFields)
			throws IndexException, IOException {
		FacetsCollector fc = new FacetsCollector();

		// The collector gathers matching documents for facet counting.
		ir.getIndexSearcher().search(query, fc);

		// Counts are read through the taxonomy reader.
		Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
		// The superclass's getResults receives the limit and output fields.
		return getResults(facets, limit, outputFields);
	}
}
