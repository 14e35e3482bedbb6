/*
 * Opens one named index of a schema read-only and exposes a searcher over it. open() builds the
 * directory, then the reader, then the searcher, and close() releases the reader and the
 * directory. The reader field alone decides whether the resource counts as open. Repeated open()
 * calls reuse the existing reader, so the index is seen as it was at the first open; later writes
 * stay unseen until close() and open() run again.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

/**
 * A Lucene index of an existing snapshot, opened for searching.
 */
public class LuceneReadableIndexResource<V, PK extends Serializable> extends ReadableIndexResource<V, PK> {
	private final LuceneConfiguration cfg;
	private Directory directory;
	private DirectoryReader reader;
	private IndexSearcher searcher;

	public LuceneReadableIndexResource(String schemaName, String name, LuceneConfiguration cfg, Class<V> type) {
		super(schemaName, name, cfg, type);
		this.cfg = cfg;
	}

	IndexSearcher getIndexSearcher() {
		return searcher;
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		if (reader == null) {
			try {
				directory = cfg.createIndexDirectory(getSchemaName(), getName(), false);
				reader = DirectoryReader.open(directory);
				// Searches run on the configuration's search pool, which lets Lucene search index
				// slices on several threads.
				searcher = new IndexSearcher(reader, cfg.getSearchPool());
			} catch (IOException e) {
				// When the reader cannot be opened, the directory is released and cleared, so a
				// failed open holds no files and a later open() starts over.
				if (directory != null) {
					try {
						directory.close();
					} catch (IOException suppressed) {
						e.addSuppressed(suppressed);
					}
					directory = null;
				}
				throw new IndexException(e.getMessage(), e);
			}
		}
		return this;
	}

	@Override
	public boolean isOpen() {
		return reader != null;
	}

	@Override
	public void close() throws IndexException {
		if (reader == null) {
			return;
		}
		try {
			reader.close();
			directory.close();
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		} finally {
			// These are cleared even when closing throws, so isOpen() reports false afterwards and
			// the next open() builds a new reader.
			reader = null;
			searcher = null;
		}
	}

	/**
	 * A reader has nothing to commit.
	 */
	@Override
	public void commit(Map<String, String> userCommitData) {
	}
}
