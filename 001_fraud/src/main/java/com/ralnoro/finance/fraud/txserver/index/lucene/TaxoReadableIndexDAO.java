package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.RootFieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.stream.Scope;
import com.ralnoro.finance.fraud.txserver.index.stream.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.NumericUtils;

public class TaxoReadableIndexDAO<V, PK extends Serializable> implements FacetIndexDAO {
	private final TaxoReadableIndexResource<V, PK> ir;
	private final Class<V> type;
	
	public TaxoReadableIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type) {
		// The resource must be a TaxoReadableIndexResource; any other FacetReadableIndexResource
		// fails with a ClassCastException here, at construction.
		this.ir = (TaxoReadableIndexResource<V, PK>) resource;
		this.type = type;
	}

	private LuceneConfiguration getLuceneConfiguration() {
		return (LuceneConfiguration)this.ir.getIndexConfiguration();
	}

	public List<FacetResult> facetsOnly(Query query, String... outputFields) throws IndexException, IOException, ParseException {
		FacetsCollector fc = new FacetsCollector();

		// Collects every matching document for counting and keeps no top hits.
		this.ir.getIndexSearcher().search(query, fc);
 
		Facets facets = new FastTaxonomyFacetCounts(this.ir.getTaxoReader(), this.ir.getFacetConfig(), fc);
		return getResults(facets, outputFields);
	}

	/**
	 * Return facet counts for the given query string.
	 * @param queryStr The query string
	 * @param outputFields The facet dimensions to return
	 */
	public List<FacetResult> facetsOnly(String queryStr, String... outputFields) throws IndexException, IOException, ParseException {
		Query query = getLuceneConfiguration().getQuery("*", queryStr);
		return facetsOnly(query, outputFields);
	}

	public List<FacetResult> facetsWithSearch(String queryStr, String... outputFields) throws IndexException, IOException, ParseException {
		Query query = getLuceneConfiguration().getQuery("*", queryStr);
		FacetsCollector fc = new FacetsCollector();
		
		// Also gathers the top searchableTopN hits, but only the facet counts are returned.
		FacetsCollector.search(this.ir.getIndexSearcher(), query, getLuceneConfiguration().getSearchableTopN(), fc);

		Facets facets = new FastTaxonomyFacetCounts(this.ir.getTaxoReader(), this.ir.getFacetConfig(), fc);
		return getResults(facets, outputFields);
	}

	public List<FacetResult> drillDownFacets(String[] outputFields, String... facetsWithValuePaths) throws IOException, IndexException {
		DrillDownQuery q = new DrillDownQuery(this.ir.getFacetConfig());

		for (String dimWithValuePaths : facetsWithValuePaths) {
			LuceneConfiguration.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
			q.add(paths.dim, paths.paths); // Or filters with OR semantics with the same dimension/field
		}
		
		FacetsCollector fc = new FacetsCollector();

		FacetsCollector.search(this.ir.getIndexSearcher(), q, getLuceneConfiguration().getSearchableTopN(), fc);
		
		Facets facets = new FastTaxonomyFacetCounts(this.ir.getTaxoReader(), this.ir.getFacetConfig(), fc);
		return getResults(facets, outputFields);
	}

	public List<FacetResult> drillSidewaysFacets(String[] outputFields, String... facetsWithValuePaths) throws IOException, IndexException {
		DrillDownQuery q = new DrillDownQuery(this.ir.getFacetConfig());

		for (String dimWithValuePaths : facetsWithValuePaths) {
			LuceneConfiguration.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
			q.add(paths.dim, paths.paths);
		}

		// Drill-sideways counts each drilled dimension as if its own filter were removed, so
		// sibling values in that dimension keep their counts.
		DrillSideways ds = new DrillSideways(this.ir.getIndexSearcher(), this.ir.getFacetConfig(), this.ir.getTaxoReader());
		DrillSideways.DrillSidewaysResult result = ds.search(q, getLuceneConfiguration().getSearchableTopN());

		return getResults(result.facets, outputFields);
	}

	private List<FacetResult> getResults(Facets facets, String... outputFields) throws IOException {
		List<FacetResult> results = new ArrayList<FacetResult>();
		if (outputFields != null) {
			for (String field : outputFields) {
				String trimField = field.trim();
				if (!trimField.isEmpty()) {
					// Blank or whitespace-only field names are skipped, and a dimension that
					// getTopChildren returns null for is dropped, so the list can be shorter than
					// outputFields and is not index-aligned with it.
					FacetResult allResults = facets.getTopChildren(getLuceneConfiguration().getFacetTopN(), trimField, new String[0]);
					if (allResults != null) {
						results.add(allResults);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Builds the tree root -> dimension -> label. Callers here always pass a null root, so total
	 * is recomputed each time; with a non-null root, total stays 0 for the percentages.
	 */
	private FieldValuesTreeNode getFacetResults(List<IFacetResult> facetResults, RootFieldValuesTreeNode root, Window dataWindow) {
		int matchCount = 0;
		int total = 0;
		if (root == null) {
			root = new RootFieldValuesTreeNode();
			root.setScoreRanges(getLuceneConfiguration().getScoreRanges());
			LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(this.ir.getSchemaName())
					.getLuceneIndex(this.ir.getName());
			total = index.getNumDocuments();
			if (dataWindow != null) {
				int pwSize = index.getScopeSize(dataWindow.getName());
				// A scope size of -1 keeps the whole-index document count as the total; any other
				// size replaces it.
				if (pwSize > -1) {
					total = pwSize;
				}
			}
			root.setTotal(total);
		}
		if (facetResults != null) {
			root.setSize(facetResults.size());
			for (IFacetResult facetResult : facetResults) {
				if (facetResult != null) {
					FieldValuesTreeNode fieldNode = new FieldValuesTreeNode(facetResult.dim(), root);
					LabelAndValue[] labelValues = facetResult.labelValues();
					if (labelValues != null) {
						for (LabelAndValue labelAndValue : labelValues) {
							FieldValuesTreeNode node = new FieldValuesTreeNode(labelAndValue.label, fieldNode);
							node.setSize(labelAndValue.value.intValue());
							node.setSubSize(facetResult.getSubSizeByLabel(labelAndValue.label));
							node.setPercent(total);
						}
						fieldNode.setSize(labelValues.length);
					}
					// The match count is the largest dimension total, not a sum: dimensions
					// totalling 120 and 80 give a count of 120.
					matchCount = Math.max(matchCount, facetResult.value().intValue());
				}
			}
		}
		root.setCount(matchCount);
		return root;
	}

	@Override
	public FieldValuesTreeNode getDistinctValuesAndCounts(String fieldName) throws IndexException {
		FieldValuesTreeNode root = null;
		List<FacetResult> facetResults = null;
		try {
			facetResults = facetsOnly("*", fieldName);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}

		// An empty ratio list means no enrichment, only plain counts.
		root = getFacetResults(merge(facetResults, new ArrayList<FacetResult>()), null, null);
		
		return root;
	}

	@Override
	public int getDistinctCount(String fieldName) throws IndexException {
		int ret = 0;
		try {
			List<FacetResult> facetResults = facetsOnly("*", fieldName);
			for (FacetResult facetResult : facetResults) {
				// childCount counts every distinct child label seen for the dimension, not only
				// the facetTopN labels returned, so this is a full distinct count.
				ret += facetResult.childCount;
			}
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return ret;
	}

	@Override
	public int getDocumentCount() throws IndexException {
		// numDocs excludes deleted documents.
		return this.ir.getIndexSearcher().getIndexReader().numDocs();
	}

	@Override
	public int getDocumentCount(String queryStr) throws IndexException {
		int count = 0;
		try {
			Query query = getLuceneConfiguration().getQuery("*", queryStr);
			count = this.ir.getIndexSearcher().count(query);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return count;
	}

	@Override
	public FieldValuesTreeNode getFilteredValuesAndCounts(String queryStr, String[] outputFields, String numeratorQueryStr,
			Scope scope) throws IndexException {
		List<FacetResult> facetResults;
		List<FacetResult> numeratorFacetResults;
		List<IFacetResult> allFacetResults = null;
		try {
			facetResults = new ArrayList<FacetResult>(0);
			Query query = null;
			Query queryScope = null;
			BooleanQuery.Builder scopeQuery = new BooleanQuery.Builder();
			if (scope != null) {
				queryScope = getQueryScope(scope);
				if (queryScope != null) {
					// FILTER restricts matches to the scope without affecting scoring.
					scopeQuery.add(queryScope, BooleanClause.Occur.FILTER);
				}
			}
			// If a scope is given but has no query for its window, both searches are skipped and
			// empty results are returned instead of unscoped counts.
			if (scope == null || queryScope != null) {
				query = getLuceneConfiguration().getQuery("*", queryStr);
				scopeQuery.add(query, BooleanClause.Occur.MUST);
				facetResults = facetsOnly(scopeQuery.build(), outputFields);
			}
			numeratorFacetResults = new ArrayList<FacetResult>(0);
			queryScope = null;
			if (numeratorQueryStr != null) {
				BooleanQuery.Builder ratioQuery = new BooleanQuery.Builder();
				if (scope != null) {
					queryScope = getQueryScope(scope);
					if (queryScope != null) {
						ratioQuery.add(queryScope, BooleanClause.Occur.FILTER);
					}
				}
				if (scope == null || queryScope != null) {
					Query numeratorQuery = getLuceneConfiguration().getQuery("*", numeratorQueryStr);
					ratioQuery.add(numeratorQuery, BooleanClause.Occur.MUST);
					// The numerator is ANDed with the main query, so numerator counts are a subset
					// of the denominator counts for the same labels.
					if (query != null) {
						ratioQuery.add(query, BooleanClause.Occur.MUST);
					}
					numeratorFacetResults = facetsOnly(ratioQuery.build(), outputFields);
				}
			}
			
			allFacetResults = merge(facetResults, numeratorFacetResults);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		// The scope is passed as the data window, so percentages are taken against the scope size
		// when one is known.
		return getFacetResults(allFacetResults, null, scope);
	}
	
	/**
	 * Returns null when the window is null or no scope is registered under its name.
	 */
	private Query getQueryScope(Window dataWindow) {
		Query ret = null;
		LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(this.ir.getSchemaName())
				.getLuceneIndex(this.ir.getName());
		if (dataWindow != null) {
			Scope scope = index.getScope(dataWindow.getName());
			if (scope != null) {
				ret = scope.getQuery();
			}
		}
		return ret;

	}

	public FieldValuesTreeNode getFilteredValuesAndCountsSimple(String queryStr, String[] outputFields, String numeratorQuery, Window dataWindow) throws IndexException {
		List<FacetResult> facetResults = null;

		try {
			facetResults = facetsOnly(queryStr, outputFields);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		FieldValuesTreeNode root = getFacetResults(merge(facetResults, new ArrayList<FacetResult>()), null, dataWindow);
		return root;
	}

	/**
	 * Emits one RatioFacetResult per base result, and every ratio result is offered to each one;
	 * addEnrichDataIfValid decides which ones attach. An empty base list yields an empty result
	 * even if ratio results exist. facetResults must not be null.
	 */
	private List<IFacetResult> merge(List<FacetResult> facetResults, List<FacetResult> ratioFacetResults) {
		int facetResultSize = facetResults.size();
		int numeratorFacetResultSize = (ratioFacetResults != null) ? ratioFacetResults.size() : 0;
		List<IFacetResult> ret = new ArrayList<IFacetResult>(Math.max(facetResultSize, numeratorFacetResultSize));
		for (FacetResult facetResultElem : facetResults) {
			RatioFacetResult ffr = new RatioFacetResult(facetResultElem);
			ret.add(ffr);
			if (ratioFacetResults != null) {
				for (FacetResult fraudFacetResultElem : ratioFacetResults) {
					ffr.addEnrichDataIfValid(fraudFacetResultElem);
				}
			}
		}
		return ret;
	}

	@Override
	public <T> int getFrequencyCount(String fieldName, T value) {
		return 0;
	}

	@Override
	public <T extends Number> T max(String fieldName, Class<T> t) throws IndexException {
		@SuppressWarnings("unchecked")
		T ret = null;
		try {
			Terms terms = MultiFields.getTerms(this.ir.getIndexSearcher().getIndexReader(), fieldName);
			// Only Integer and Long are handled; any other class returns null.
			if (t == Integer.class) {
				ret = (T) new Integer(NumericUtils.getMaxInt(terms));
			} else if (t == Long.class) {
				ret = (T) new Long(NumericUtils.getMaxLong(terms));
			}
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (IndexException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return ret;
	}

	@Override
	public <T extends Number> T min(String fieldName, Class<T> t) throws IndexException {
		@SuppressWarnings("unchecked")
		T ret = null;
		try {
			Terms terms = MultiFields.getTerms(this.ir.getIndexSearcher().getIndexReader(), fieldName);
			// Only Integer, Long and Double are handled; any other class returns null.
			if (t == Integer.class) {
				ret = (T) new Integer(NumericUtils.getMinInt(terms));
			} else if (t == Long.class) {
				ret = (T) new Long(NumericUtils.getMinLong(terms));
			} else if (t == Double.class) {
				terms.getMin();
				// Decodes the smallest term as a prefix-coded sortable long and converts it back
				// to a double, so the field must have been indexed in that encoding.
				ret = (T) new Double(NumericUtils.sortableLongToDouble(NumericUtils.prefixCodedToLong(terms.getMin())));
			}
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} catch (IndexException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return ret;
	}

	public Class<V> getType() {
		return this.type;
	}
}
