package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One schema directory of the Lucene back end and the indexes under it. A standby snapshot is
 * built beside the primary one and takes its place once it is complete.
 */
public class LuceneSnapshot {
    private volatile File schema;
    private final Map<String, LuceneIndex> indexes = new ConcurrentHashMap<String, LuceneIndex>();

    public LuceneSnapshot(File schema) {
        this.schema = schema;
    }

    public File getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    public LuceneIndex getLuceneIndex(String name) {
        return indexes.computeIfAbsent(name, n -> new LuceneIndex(n, this));
    }

    /**
     * This snapshot now stands in the default schema's place, where its directory was moved.
     */
    public void setPrimary(LuceneConfiguration config) {
        schema = config.getDefaultSchemaFile();
    }
}
