/*
 * Pairs a read-only taxonomy with the readable index whose facet labels it resolves. open() opens
 * the index resource first and then the taxonomy reader. close() closes the taxonomy and then, in
 * every case, the index. Searches use the index resource's searcher and facet ordinals use the
 * taxonomy reader, and the resource counts as open only while both are.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

/**
 * The taxonomy of a Lucene index, read with the index it labels.
 */
public class TaxoReadableIndexResource<V, PK extends Serializable> extends FacetReadableIndexResource<V, PK> {
	private final LuceneConfiguration cfg;
	private final LuceneReadableIndexResource<V, PK> indexResource;
	/**
	 * A FacetsConfig with default settings for facet counting; it has to match the settings the
	 * documents were built with.
	 */
	private final FacetsConfig facetConfig = new FacetsConfig();
	private Directory directory;
	private DirectoryTaxonomyReader taxoReader;

	public TaxoReadableIndexResource(String schemaName, String name, LuceneConfiguration cfg, Class<V> type,
			LuceneReadableIndexResource<V, PK> indexResource) {
		super(schemaName, name, cfg, type);
		this.cfg = cfg;
		this.indexResource = indexResource;
	}

	IndexSearcher getIndexSearcher() {
		return indexResource.getIndexSearcher();
	}

	DirectoryTaxonomyReader getTaxoReader() {
		return taxoReader;
	}

	FacetsConfig getFacetConfig() {
		return facetConfig;
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		// This runs on every open(); the index resource itself does nothing once its reader
		// exists.
		indexResource.open();
		if (taxoReader == null) {
			try {
				directory = cfg.createFacetDirectory(getSchemaName(), getName(), false);
				taxoReader = new DirectoryTaxonomyReader(directory);
			} catch (IOException e) {
				throw new IndexException(e.getMessage(), e);
			}
		}
		return this;
	}

	@Override
	public boolean isOpen() {
		return taxoReader != null && indexResource.isOpen();
	}

	@Override
	public void close() throws IndexException {
		try {
			if (taxoReader != null) {
				taxoReader.close();
				directory.close();
			}
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		} finally {
			taxoReader = null;
			// It sits in finally, so the index is released even when closing the taxonomy throws.
			indexResource.close();
		}
	}

	/**
	 * A reader has nothing to commit.
	 */
	@Override
	public void commit(Map<String, String> userCommitData) {
	}
}
