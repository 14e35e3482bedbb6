/*
 * Writes the taxonomy of facet labels beside a writable index and ties the two lifecycles
 * together. open() opens the index and then the taxonomy writer; close() closes the taxonomy and
 * then the index; commit() commits the taxonomy before the index; destroy() empties both. A failed
 * open releases what it opened, including the index. The writable DAO reaches the index writer,
 * the taxonomy writer and the facet config through this resource when it builds facet documents.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;

/**
 * The taxonomy of a Lucene index, written beside the index it labels.
 */
public class TaxoWritableIndexResource<V, PK extends Serializable> extends FacetWritableIndexResource<V, PK> {
	private final LuceneConfiguration cfg;
	private final LuceneWritableIndexResource<V, PK> indexResource;
	/**
	 * Default FacetsConfig the DAO uses to turn facet fields into taxonomy ordinals when it builds
	 * documents.
	 */
	private final FacetsConfig facetConfig = new FacetsConfig();
	private Directory directory;
	private DirectoryTaxonomyWriter taxoWriter;

	public TaxoWritableIndexResource(String schemaName, String name, LuceneConfiguration cfg, Class<V> type,
			LuceneWritableIndexResource<V, PK> indexResource) {
		super(schemaName, name, cfg, type);
		this.cfg = cfg;
		this.indexResource = indexResource;
	}

	LuceneWritableIndexResource<V, PK> getIndexResource() {
		return indexResource;
	}

	DirectoryTaxonomyWriter getTaxoWriter() {
		return taxoWriter;
	}

	FacetsConfig getFacetConfig() {
		return facetConfig;
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		indexResource.open();
		if (taxoWriter == null) {
			try {
				directory = cfg.createFacetDirectory(getSchemaName(), getName(), true);
				taxoWriter = new DirectoryTaxonomyWriter(directory);
			} catch (IOException e) {
				// Closes the directory and the index resource, so the failed open leaves neither
				// of them open; their own failures are attached to e as suppressed exceptions.
				releaseAfterFailedOpen(e);
				throw new IndexException(e.getMessage(), e);
			}
		}
		return this;
	}

	private void releaseAfterFailedOpen(IOException e) {
		try {
			if (directory != null) {
				directory.close();
			}
		} catch (IOException suppressed) {
			e.addSuppressed(suppressed);
		} finally {
			directory = null;
			try {
				indexResource.close();
			} catch (IndexException suppressed) {
				e.addSuppressed(suppressed);
			}
		}
	}

	@Override
	public boolean isOpen() {
		return taxoWriter != null && indexResource.isOpen();
	}

	@Override
	public void close() throws IndexException {
		try {
			if (taxoWriter != null) {
				taxoWriter.close();
				directory.close();
			}
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		} finally {
			taxoWriter = null;
			indexResource.close();
		}
	}

	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		try {
			// The taxonomy is committed first, so a committed index never refers to labels that
			// the committed taxonomy lacks.
			taxoWriter.commit();
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
		indexResource.commit(userCommitData);
	}

	/**
	 * Deletes every document of the index and starts an empty taxonomy.
	 */
	@Override
	public boolean destroy() throws IndexException {
		// The index is emptied and committed before the taxonomy is replaced.
		indexResource.destroy();
		try {
			taxoWriter.close();
			// OpenMode.CREATE on the same directory replaces the old taxonomy with an empty one,
			// and the commit writes it out so readers see it.
			taxoWriter = new DirectoryTaxonomyWriter(directory, OpenMode.CREATE);
			taxoWriter.commit();
			return true;
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
	}
}
