package com.ralnoro.finance.fraud.analysis.data.model;

/**
 * Something to be indexed, with metadata beside its values.
 */
public interface Indexable {

    /**
     * The metadata an index request carries: version, routing, parent, timestamp, time to live.
     */
    enum MetaKeys {
        _VERSION, _ROUTING, _PARENT, _TIMESTAMP, _TTL
    }
}
