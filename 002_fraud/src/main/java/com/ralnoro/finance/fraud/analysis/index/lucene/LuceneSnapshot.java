package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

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
     * Moves this snapshot's directory to the default schema's place, replacing what was there.
     */
    public void setPrimary(LuceneConfiguration config) {
        File primary = config.getDefaultSchemaFile();
        try {
            FileUtils.deleteDirectory(primary);
            Files.move(schema.toPath(), primary.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        schema = primary;
    }
}
