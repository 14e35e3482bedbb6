/*
 * Holds the statistics of one Lucene index inside a snapshot: document, field and term counts and
 * disk size, each -1 until set. It also keeps per-field term counts and named scopes in concurrent
 * maps keyed by name. Jackson serializes the statistics and the term counts, while parent and
 * windows are ignored. Scopes override the document total through getNumDocuments(windowName) and
 * getScopeSize.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class LuceneIndex {
    private static final long NA = -1L;
    private String name;
    private int numDocuments;
    private int numFields;
    private int numTerms;
    private long diskSize;
    @JsonIgnore
    private final LuceneSnapshot parent;
    private final ConcurrentHashMap<String, FieldTermCount> termCounts;
    @JsonIgnore
    private final ConcurrentHashMap<String, Scope> windows;

    public LuceneIndex(String name, LuceneSnapshot parent) {
        this.name = name;
        // default to -1 so that you know that it hasn't been
        // initialized yet

        // -1 means not yet initialized
        this.numTerms = -1;
        // -1 means not yet initialized
        this.numFields = -1;
        // -1 means not yet initialized
        this.numDocuments = -1;
        // -1 means not yet initialized
        this.diskSize = -1;

        this.parent = parent;
        termCounts = new ConcurrentHashMap<>();
        windows = new ConcurrentHashMap<>();
    }

    @JsonIgnore
    public LuceneSnapshot getParent() {
        return parent;
    }

    @JsonIgnore
    public File getIndexRootDir() {
        // The index directory is the child named after this index under the parent snapshot's
        // schema location.
        return new File(getParent().getSchema(), name);
    }

    public int getNumTerms() {
        return numTerms;
    }

    public void setNumTerms(int numTerms) {
        this.numTerms = numTerms;
    }

    public String getSchema() {
        // Without a parent, the schema name falls back to the Lucene client connector's schema
        // name.
        return parent != null ? parent.getSchemaName() : ConnectorType.LUCENE_CLIENT
                .schemaName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(long diskSize) {
        this.diskSize = diskSize;
    }

    public String getDiskSizeDisplayName() {
        // Examples: 500 gives "500B", 2048 gives "2kB", 60,000,000 gives "57MB", and an unset size
        // of -1 gives "-1B".
        return normalizeSize(getDiskSize()) + normalizeUnit(getDiskSize());
    }

    public int getNumFields() {
        return numFields;
    }

    public void setNumFields(int numFields) {
        this.numFields = numFields;
    }

    public int getNumDocuments() {
        return numDocuments;
    }

    /**
     * A known window name replaces the index-wide count with that scope's size; a null or unknown
     * name keeps the index-wide count.
     */
    public int getNumDocuments(String windowName) {
        int ret = getNumDocuments();
        if (windowName != null && windows.get(windowName) != null) {
            ret = windows.get(windowName).size();
        }
        return ret;
    }

    public void setNumDocuments(int numDocuments) {
        this.numDocuments = numDocuments;
    }

    private String normalizeUnit(long len) {
        if (len == 1) {
            return "B";
        }
        if (len < 1024) {
            return "B";
        }
        // The limit is 51,200,000 bytes: sizes below it are shown in kB and sizes from it upward
        // in MB.
        if (len < 1024 * 50000) {
            return "kB";
        }
        return "MB";
    }

    private static String normalizeSize(long len) {
        if (len < 1024) {
            return String.valueOf(len);
        }
        if (len < 1024 * 50000) {
            return String.valueOf(len / 1024);
        }
        return String.valueOf(len / (1024 * 1024));
    }

    public void add(String fld, FieldTermCount ftc) {
        // Replaces any earlier count under the same field name.
        termCounts.put(fld, ftc);
    }

    public FieldTermCount getTermCounts(String fld) {
        return termCounts.get(fld);
    }

    public Map<String, FieldTermCount> getTermCounts() {
        return termCounts;
    }

    public void add(com.ralnoro.finance.fraud.analysis.index.stream.Scope scope) {
        // A scope is keyed by its own name, so adding a second scope with that name replaces the
        // first.
        windows.put(scope.getName(), scope);
    }
    
    public Scope getScope(String  scopeName) {
        return windows.get(scopeName);
    }
    
    public int getScopeSize(String  scopeName) {
        // -1 signals an unknown scope, and callers then keep the index-wide total.
        int ret=-1;
        Scope scope=getScope(scopeName);
        if (scope!=null)
            ret=scope.size();
        return ret;
    }

}
