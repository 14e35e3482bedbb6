package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.TaxonomyWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 * Writes map values (column name to value) as documents of a Lucene index, with the facet labels
 * of their facetable fields (taxonomy labels only when the resource has a taxonomy), and reads
 * them back from the stored fields.
 */
public class LuceneWritableIndexDAO<V, PK extends Serializable> extends WritableIndexDAO<V, PK> {
	private final LuceneWritableIndexResource<V, PK> indexResource;
	private final TaxoWritableIndexResource<V, PK> taxoResource;
	private final LuceneConfiguration cfg;

	public LuceneWritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type);
		if (resource instanceof TaxoWritableIndexResource) {
			this.taxoResource = (TaxoWritableIndexResource<V, PK>) resource;
			this.indexResource = taxoResource.getIndexResource();
		} else {
			this.indexResource = (LuceneWritableIndexResource<V, PK>) resource;
			this.taxoResource = indexResource.getTaxonomyResource();
		}
		this.cfg = (LuceneConfiguration) resource.getIndexConfiguration();
	}

	private IndexWriter writer() {
		return indexResource.getIndexWriter();
	}

	/** The fields named, or null for all when none are. */
	private static List<String> only(String... fields) {
		return fields == null || fields.length == 0 ? null : Arrays.asList(fields);
	}

	/**
	 * The registered fields of the value (all of them, or only inputFields when given) as one
	 * document; a facetable field also gets its facet label.
	 */
	private Document toDocument(V value, String... inputFields) throws IOException {
		Map<?, ?> values = (Map<?, ?>) value;
		List<String> only = only(inputFields);
		LuceneIndexType indexType = cfg.getIndexType();
		Document doc = new Document();
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			String name = String.valueOf(entry.getKey());
			SchemaField field = indexType.getRegisteredField(name);
			if (entry.getValue() == null || field == null || (only != null && !only.contains(name))) {
				continue;
			}
			IndexableField stored = indexType.valueOf(name, entry.getValue(), field);
			// a column with no Lucene form (a VARBINARY, or a text neither searched nor stored) adds
			// no field of its own
			if (stored != null) {
				doc.add(stored);
			}
			if (field.isFacetable() && cfg.canFacet()) {
				IndexableField facet = indexType.facetValueOf(name, entry.getValue(), field);
				// a taxonomy label needs the taxonomy of a facet resource
				if (facet != null && (taxoResource != null || !(facet instanceof FacetField))) {
					doc.add(facet);
				}
			}
		}
		if (taxoResource != null) {
			TaxonomyWriter taxoWriter = taxoResource.getTaxoWriter();
			return taxoResource.getFacetConfig().build(taxoWriter, doc);
		}
		return new FacetsConfig().build(doc);
	}

	@Override
	public PK create(V[] newInstances, String... inputFields) throws Exception {
		for (V value : newInstances) {
			writer().addDocument(toDocument(value, inputFields));
		}
		return null;
	}

	@Override
	public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
		writer().updateDocument(new Term(queryField, queryValue), toDocument(value, inputFields));
	}

	@Override
	public void update(String queryField, String queryValue, Collection<V> values, String... inputFields)
			throws Exception {
		List<Document> docs = new ArrayList<Document>();
		for (V value : values) {
			docs.add(toDocument(value, inputFields));
		}
		writer().updateDocuments(new Term(queryField, queryValue), docs);
	}

	@Override
	public void delete(String queryString) throws Exception {
		writer().deleteDocuments(cfg.getQuery("*", queryString));
	}

	/**
	 * Documents have no key of their own; they are found by query.
	 */
	@Override
	public V read(PK id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<V> readAll(String... includeFields) throws Exception {
		return find(null, includeFields);
	}

	/**
	 * As the readable DAO finds them, uncommitted changes included.
	 */
	@Override
	public Collection<V> find(String queryString, String... includeFields) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(writer(), true)) {
			return LuceneReadableIndexDAO.find(new IndexSearcher(reader), cfg, getType(), queryString, includeFields);
		}
	}

	@Override
	public void commit(Map<String, String> commitUserData) throws IndexException {
		getResource().commit(commitUserData);
	}

	@Override
	public void commit() throws IndexException {
		commit(Collections.<String, String> emptyMap());
	}

	@Override
	public long count(String queryString) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(writer(), true)) {
			return new IndexSearcher(reader).count(cfg.getQuery("*", queryString));
		}
	}

	/**
	 * The index's document and field counts and its size on disk.
	 */
	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(writer(), true)) {
			index.setNumDocuments(reader.numDocs());
			index.setNumFields(MultiFields.getMergedFieldInfos(reader).size());
		}
		index.setDiskSize(FileUtils.sizeOfDirectory(index.getIndexRootDir()));
		return index;
	}
}
