/*
 * Write-only data access object that turns ESIndexableMap instances into Elasticsearch index
 * requests and hands them to the client taken from the writable resource. Only create and
 * performRetentionPolicy do work. Reads, updates, deletes, counts and metadata throw
 * UnsupportedOperationException, and both commits are no-ops. The client is taken once at
 * construction, so a client the resource creates later is not seen by this DAO.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.Indexable;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.VersionType;
import org.joda.time.Period;

//@formatter:off
public class ESWritableIndexDAO<V, PK extends Serializable> extends
		WritableIndexDAO<V, PK> {
	private final ESWritableIndexResource<V, PK> ir;
	private final ClientAPI clientAPI;
	private static final Logger logger = LogManager
			.getLogger(ESWritableIndexDAO.class);

	public ESWritableIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		super(resource, type);
		// The resource must be an ESWritableIndexResource, or the constructor fails on this cast.
		this.ir = (ESWritableIndexResource<V, PK>) resource;
		clientAPI = ir.getClientAPI();
	}

	/**
	 * Blank index, type or id values become null so they stay unset instead of being sent as empty
	 * strings. Optional metadata maps onto the request: _VERSION sets external versioning and _TTL
	 * a time to live, both parsed as long, so a non-numeric value throws NumberFormatException.
	 * _ROUTING, _PARENT and _TIMESTAMP are passed through as strings.
	 */
	private void create(ESIndexableMap object, String[] inputFields)
			throws Exception {
		String index = null;
		String type = null;
		String id = null;
		if (Strings.hasLength(object.index())) {
			index = object.index();
		}
		if (Strings.hasLength(object.type())) {
			type = object.type();
		}
		if (Strings.hasLength(object.id())) {
			id = object.id();
		}
		final IndexRequest request = Requests.indexRequest(index).type(type)
				.id(id).source(object.toText());
		if (object.meta(Indexable.MetaKeys._VERSION.name()) != null) {
			request.versionType(VersionType.EXTERNAL).version(
					Long.parseLong(object.meta(Indexable.MetaKeys._VERSION.name())));
		}
		if (object.meta(Indexable.MetaKeys._ROUTING.name()) != null) {
			request.routing(object.meta(Indexable.MetaKeys._ROUTING.name()));
		}
		if (object.meta(Indexable.MetaKeys._PARENT.name()) != null) {
			request.parent(object.meta(Indexable.MetaKeys._PARENT.name()));
		}
		if (object.meta(Indexable.MetaKeys._TIMESTAMP.name()) != null) {
			request.timestamp(object.meta(Indexable.MetaKeys._TIMESTAMP.name()));
		}
		if (object.meta(Indexable.MetaKeys._TTL.name()) != null) {
			request.ttl(Long.parseLong(object.meta(Indexable.MetaKeys._TTL.name())));
		}
		if (logger.isTraceEnabled()) {
			logger.trace("adding bulk index action {} "
					+ request.source().toUtf8());
		}
		clientAPI.bulkIndex(request);
	}

	@Override
	public PK create(V[] newInstances, String... inputFields)
			throws Exception {
		// A missing client makes the call a silent no-op. Instances that are not ESIndexableMap
		// are skipped, and the result is always null.
		if (clientAPI == null) {
			return null;
		}
		for (V object : newInstances) {
			if (object instanceof ESIndexableMap) {
				create((ESIndexableMap) object, inputFields);
			}
		}
		return null;
	}

	@Override
	public void update(String queryField, String queryValue, V value,
			String... inputFields) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void update(String queryField, String queryValue,
			Collection<V> values, String... inputFields) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(String queryString) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public V read(PK id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<V> readAll(String... includeFields) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public Collection<V> find(String queryString, String... includeFields)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void commit(Map<String, String> commitUserData)
			throws IndexException {

	}

	@Override
	public void commit() throws IndexException {

	}

	@Override
	public long count(String queryString) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Delegates straight to the client; unlike create it has no null check, so it needs a client
	 * to be present.
	 */
	public void performRetentionPolicy(String index, String concreteIndex,
			Period retentionPeriod, int mintokeep) {
		clientAPI.performRetentionPolicy(index, concreteIndex, retentionPeriod,
				mintokeep);
	}

}
