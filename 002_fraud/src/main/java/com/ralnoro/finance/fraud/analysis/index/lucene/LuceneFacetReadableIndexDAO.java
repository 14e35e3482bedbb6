/*
 * Abstract read side of a faceted Lucene index. Subclasses supply the searcher and the query-based
 * facetsOnly, and this class builds queries from strings through the configuration. It collects
 * the top-n facet results per field, then merge wraps the base results in RatioFacetResult
 * together with the numerator results. getFacetResults turns them into a FieldValuesTreeNode tree
 * whose total comes from the snapshot's LuceneIndex or from a named scope. It also answers
 * document counts and numeric min and max values read from the index reader's terms.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.AbstractIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finance.fraud.analysis.index.stream.Window;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.NumericUtils;

public abstract class LuceneFacetReadableIndexDAO<V, PK extends Serializable> implements
        FacetIndexDAO {

    /**
     * Its schema name and index name are used to find the LuceneIndex in the current snapshot,
     * which supplies totals and scopes.
     */
    private final AbstractIndexResource<V, PK> resource;
    private final Class<V> type;
    private final LuceneConfiguration cfg;

    public LuceneFacetReadableIndexDAO(AbstractIndexResource<V, PK> resource,
            Class<V> type, LuceneConfiguration cfg) {
        this.resource = resource;
        this.type = type;
        this.cfg = cfg;
    }

    public abstract IndexSearcher getLuceneSearcher() throws IndexException;

    public abstract List<FacetResult> facetsOnly(Query query,
            SearchPayloadDTO payload, int limit, String... outputFields)
            throws IndexException, IOException, ParseException;

    public List<FacetResult> facetsOnly(String queryStr,
            SearchPayloadDTO payload, int limit, String... outputFields)
            throws IndexException, IOException, ParseException {
        // Parses the string into a Query through the configuration, then delegates to the
        // subclass's query-based overload.
        Query query = getLuceneConfiguration().getQuery("*", queryStr);
        return facetsOnly(query, payload, limit, outputFields);

    }

    protected LuceneConfiguration getLuceneConfiguration() {
        return cfg;
    }

    /**
     * Returns the top-n results under each <code>outputFields</code>. If one of
     * the fields does not exist, the resulting list will not include any
     * {@link FacetResult} for that field.
     */
    protected List<FacetResult> getResults(Facets facets, int limit,
            String... outputFields) throws IOException {
        List<FacetResult> results = new ArrayList<FacetResult>();
        // A null array gives an empty list, and blank names are skipped after trimming.
        if (outputFields != null) {
            for (String field : outputFields) {
                String trimField = field.trim();
                if (!trimField.isEmpty()) {
                    FacetResult allResults = null;

                    try {
                        allResults = facets.getTopChildren(limit, trimField);
                    } catch (RuntimeException e) {
                        // A runtime exception whose message contains "invalid dim" is treated as
                        // an unknown field and skipped; any other exception is rethrown.
                        if (e.getMessage().contains("invalid dim")) {
                            // ignore
                            continue;
                        }
                        throw e;
                    }
                    // A null result for a field is left out, so the list can be shorter than
                    // outputFields.
                    if (allResults != null) {
                        results.add(allResults);
                    }
                }
            }
        }
        return results;
    }

    protected FieldValuesTreeNode getFacetResults(
            List<IFacetResult> facetResults, RootFieldValuesTreeNode root,
            Window dataWindow) {
        int matchCount = 0;
        int total = 0;
        // Only a freshly built root gets a total: the index's document count, replaced by the
        // scope's size when the window names a known scope. For example, an index of 1000
        // documents with a 200-document scope gives a total of 200.
        if (root == null) {
            root = new RootFieldValuesTreeNode();
            root.setScoreRanges(getLuceneConfiguration().getScoreRanges());

            LuceneIndex index = getLuceneConfiguration().getIndexType()
                    .getSnapshot(resource.getSchemaName())
                    .getLuceneIndex(resource.getName());
            total = index.getNumDocuments();
            if (dataWindow != null) {
                int pwSize = index.getScopeSize(dataWindow.getName());
                // getScopeSize returns -1 for an unknown scope name, and in that case the
                // index-wide count is kept.
                if (pwSize > -1) {
                    total = pwSize;
                }
            }
            root.setTotal(total);
        }

        if (facetResults != null) {
            // The root's size is the number of results passed in, null entries included.
            root.setSize(facetResults.size());
            for (IFacetResult facetResult : facetResults) {
                if (facetResult != null) {

                    FieldValuesTreeNode fieldNode = new FieldValuesTreeNode(
                            facetResult.dim(), root);
                    LabelAndValue[] labelValues = facetResult.labelValues();
                    if (labelValues != null) {
                        for (LabelAndValue labelAndValue : labelValues) {
                            // Each label becomes a child node holding its count, a sub-size from
                            // the merged numerator results, and a percentage against total.
                            FieldValuesTreeNode node = new FieldValuesTreeNode(
                                    labelAndValue.label, fieldNode);
                            node.setSize(labelAndValue.value.intValue());
                            node.setSubSize(facetResult
                                    .getSubSizeByLabel(labelAndValue.label));
                            node.setPercent(total);
                        }
                        // A field node's size is the number of labels returned, which is bounded
                        // by the limit given to facetsOnly.
                        fieldNode.setSize(labelValues.length);
                    }

                    // matchCount ends up as the largest aggregate value of any single field, and
                    // that value stands in for the match count.
                    matchCount = Math.max(matchCount,
                            facetResult.value().intValue());
                }
            }

        }

        root.setCount(matchCount);
        return root;
    }

    @Override
    public FieldValuesTreeNode getDistinctValuesAndCounts(String fieldName,
            int limit) throws IndexException {
        FieldValuesTreeNode root = null;

        List<FacetResult> facetResults = null;
        try {
            // Facets are taken over the "*" query string with no payload, and merging with an
            // empty list wraps each result with no ratio data.
            facetResults = facetsOnly("*", null, limit, fieldName);
        } catch (IOException | ParseException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }

        root = getFacetResults(merge(facetResults, new ArrayList<FacetResult>()), null, null);
        return root;
    }

    @Override
    public int getDistinctCount(String fieldName) throws IndexException {
        int ret = 0;
        try {
            // childCount is the number of distinct labels under the field, independent of the
            // top-n limit; the counts are summed over the returned results.
            List<FacetResult> facetResults = facetsOnly("*", null,
                    Integer.MAX_VALUE, fieldName);
            for (FacetResult facetResult : facetResults) {
                ret += facetResult.childCount;
            }
            return ret;
        } catch (IOException | ParseException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int getDocumentCount() throws IndexException {
    		// numDocs counts live documents only, so deleted ones are excluded.
    		return getLuceneSearcher().getIndexReader().numDocs();
    }

    @Override
    public int getDocumentCount(String queryStr) throws IndexException {
        int count = 0;
        try {
            Query query = getLuceneConfiguration().getQuery("*", queryStr);
            count = getLuceneSearcher().count(query);
            return count;
        } catch (IOException | ParseException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }

    }
    
    @Override
	public FieldValuesTreeNode getFilteredValuesAndCounts(String queryStr, SearchPayloadDTO payload,
			String[] outputFields, String numeratorQueryStr, Scope scope, int limit) throws IndexException {
		List<IFacetResult> allFacetResults = null;
		try {
			List<FacetResult> facetResults = new ArrayList<>(0);
			Query query = null;
			Query queryScope = null;
			
			// The scope's query is added as a FILTER clause, which restricts hits without
			// affecting scoring, and the user query is added as MUST. When a scope is given but
			// cannot be resolved to a query, no base facets are run and facetResults stays empty.
			BooleanQuery.Builder scopeQuery=new BooleanQuery.Builder();
			if (scope!=null && (queryScope=getQueryScope(scope))!=null) {
				scopeQuery.add(queryScope,BooleanClause.Occur.FILTER);
			}
			if (scope==null|| queryScope!=null) {
				query = getLuceneConfiguration().getQuery("*",
						queryStr);
				scopeQuery.add(query,BooleanClause.Occur.MUST);
				facetResults = facetsOnly(scopeQuery.build(), payload, limit,
						outputFields);
			}
			List<FacetResult> numeratorFacetResults = new ArrayList<>(0);
			// Cleared so that the numerator branch resolves the scope again for its own builder.
			queryScope=null;
			if (numeratorQueryStr != null) {
				// The numerator query combines the scope filter, the numerator query and the base
				// query. The base query is null only when the scope failed to resolve, and that
				// skips this branch too, so numerator hits are always base hits as well.
				BooleanQuery.Builder ratioQuery=new BooleanQuery.Builder();
				if (scope!=null && (queryScope=getQueryScope(scope))!=null) {
					ratioQuery.add(queryScope,BooleanClause.Occur.FILTER);
				} 
				if (scope==null|| queryScope!=null) {
					Query numeratorQuery = getLuceneConfiguration().getQuery("*",
							numeratorQueryStr);
					ratioQuery.add(numeratorQuery,BooleanClause.Occur.MUST);
					if (query!=null) {
						ratioQuery.add(query,BooleanClause.Occur.MUST);
					}
					numeratorFacetResults = facetsOnly(
							ratioQuery.build(),
							payload, limit, outputFields);
				}
			}
			allFacetResults = merge(facetResults,
					numeratorFacetResults);
		} catch (IOException | ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}

		// The scope is also passed as the window, so the total used for the percentages is the
		// scope's size.
		return getFacetResults(allFacetResults, null, scope);
	}
	
	/**
	 * Returns null when the window is null, when the current snapshot's index has no scope under
	 * that name, or when the scope has no query.
	 */
	private Query getQueryScope(Window dataWindow) {
		Query ret = null;
		LuceneIndex index = getLuceneConfiguration().getIndexType()
				.getSnapshot(resource.getSchemaName())
				.getLuceneIndex(resource.getName());
		if (dataWindow != null) {
			Scope scope = index.getScope(dataWindow.getName());
			if (scope != null) {
				ret = scope.getQuery();
			} 
		}
		return ret;
	}

    /**
     * Runs only the base query, with no scope filter; the window only chooses the total used for
     * the percentages.
     */
    public FieldValuesTreeNode getFilteredValuesAndCountsSimple(
            String queryStr, SearchPayloadDTO payload, String[] outputFields,
            String numeratorQuery, Window dataWindow, int limit)
            throws IndexException {
        List<FacetResult> facetResults = null;
        try {
            facetResults = facetsOnly(queryStr, payload, limit, outputFields);
        } catch (IOException | ParseException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
        return getFacetResults(merge(facetResults, new ArrayList<FacetResult>()),
                null, dataWindow);
    }

    /**
     * The result has one RatioFacetResult per base result, in the same order. Every numerator
     * result is offered to each wrapper, and addEnrichDataIfValid decides which of them it takes.
     */
    protected List<IFacetResult> merge(List<FacetResult> facetResults,
            List<FacetResult> ratioFacetResults) {
        int facetResultSize = facetResults.size();
        int numeratorFacetResultSize = ratioFacetResults != null ? ratioFacetResults
                .size() : 0;
        List<IFacetResult> ret = new ArrayList<IFacetResult>(
                Math.max(facetResultSize, numeratorFacetResultSize));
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
        // Returns null when the field has no terms or when t is neither Integer nor Long.
        T ret = null;
        Terms terms;
        try {
            terms = MultiFields.getTerms(getLuceneSearcher().getIndexReader(),
                    fieldName);
            if (terms == null) {
                return ret;
            }
            if (t == Integer.class) {
                // Reads the largest value from the field's prefix-coded numeric terms.
                ret = (T) NumericUtils.getMaxInt(terms);
            } else if (t == Long.class) {
                ret = (T) NumericUtils.getMaxLong(terms);
            }
            return ret;
        } catch ( IOException | IndexException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public <T extends Number> T min(String fieldName,  Class<T> t) throws IndexException {
        T ret = null;
        try {
            Terms terms = MultiFields.getTerms(
                    getLuceneSearcher().getIndexReader(), fieldName);
            if (terms == null) {
                return ret;
            }
            if (t == Integer.class) {
                ret = (T) NumericUtils.getMinInt(terms);
            } else if (t == Long.class) {
                ret = (T) NumericUtils.getMinLong(terms);
            } else if (t == Double.class) {
                ret = (T) Double
                        .valueOf(NumericUtils.sortableLongToDouble(NumericUtils
                                .prefixCodedToLong(terms.getMin())));
            }
            return ret;
        } catch (IOException | IndexException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }

    }

    public Class<V> getType() {
        return type;
    }

}
