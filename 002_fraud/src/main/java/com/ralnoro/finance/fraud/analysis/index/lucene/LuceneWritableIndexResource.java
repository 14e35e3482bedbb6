/*
 * Holds the single IndexWriter of one index and, optionally, the taxonomy resource that writes
 * facet labels beside it. The directory is requested in create mode, so a missing index is made on
 * open. open() must come before getIndexWriter(), commit() and destroy(), because they use the
 * writer field directly. close() releases the writer and then the directory. The taxonomy link is
 * set from outside open(), and the writable DAO reads it to decide whether facet labels go to a
 * taxonomy.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * A Lucene index of a snapshot, opened with a writer; the snapshot is created when missing.
 */
public class LuceneWritableIndexResource<V, PK extends Serializable> extends WritableIndexResource<V, PK> {
	private final LuceneConfiguration cfg;
	/**
	 * Null when the index has no taxonomy; only setTaxonomyResource changes it.
	 */
	private TaxoWritableIndexResource<V, PK> taxonomyResource;
	private Directory directory;
	private IndexWriter writer;

	public LuceneWritableIndexResource(String schemaName, String name, LuceneConfiguration cfg, Class<V> type) {
		super(schemaName, name, cfg, type);
		this.cfg = cfg;
	}

	void setTaxonomyResource(TaxoWritableIndexResource<V, PK> taxonomyResource) {
		this.taxonomyResource = taxonomyResource;
	}

	TaxoWritableIndexResource<V, PK> getTaxonomyResource() {
		return taxonomyResource;
	}

	IndexWriter getIndexWriter() {
		return writer;
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		if (writer == null) {
			try {
				directory = cfg.createIndexDirectory(getSchemaName(), getName(), true);
				try {
					writer = new IndexWriter(directory, cfg.createIndexWriterConfig());
				} catch (IOException e) {
					try {
						directory.close();
					} catch (IOException ce) {
						e.addSuppressed(ce);
					}
					throw e;
				}
			} catch (IOException e) {
				throw new IndexException(e.getMessage(), e);
			}
		}
		return this;
	}

	@Override
	public boolean isOpen() {
		// The writer itself is also asked, because Lucene can close a writer on its own after a
		// fatal error.
		return writer != null && writer.isOpen();
	}

	@Override
	public void close() throws IndexException {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
			writer = null;
			directory.close();
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
	}

	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		try {
			// The map is stored with this commit and can be read back from the committed index.
			writer.setCommitData(userCommitData);
			writer.commit();
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes every document of the open index and commits.
	 */
	@Override
	public boolean destroy() throws IndexException {
		try {
			// Deletion and commit happen together, so readers that open afterwards see an empty
			// index.
			writer.deleteAll();
			writer.commit();
			return true;
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
	}
}
