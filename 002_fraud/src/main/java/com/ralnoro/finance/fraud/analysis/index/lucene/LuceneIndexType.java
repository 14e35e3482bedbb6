/*
 * Keeps the Lucene snapshots keyed by schema name and converts values into Lucene fields through
 * the schema registry. The constructor first creates the server data path, then scans the index
 * location for entries whose names start with the schema prefix and loads each as a LuceneSnapshot
 * into a synchronized sorted map. valueOf and facetValueOf resolve a LuceneFieldType from the
 * given or the registered SchemaField and delegate the conversion to it. createSnapshot and
 * replaceSnapshot change the map, and replaceSnapshot moves a standby snapshot to the primary
 * name.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Field;

public class LuceneIndexType {
    private final static Logger trace = Logger.getLogger(LuceneIndexType.class);
   

    private final LuceneConfiguration config;
    private final Map<String, LuceneSnapshot> snapshots;

    @Inject
    public LuceneIndexType(LuceneConfiguration config) {
        this.config = config;
        // The data path is created before the scan; its boolean result is ignored.
        createIndexLocation();
        this.snapshots = getSnapshots(config);

    }

    private boolean createIndexLocation() {
        return config.mkServerDataPath();
    }

    public Map<String, LuceneSnapshot> getSnapshots() {
        return snapshots;
    }

    private SchemaRegistry getRegistry() {
        return config.getRegistry();
    }

    public boolean isRegisteredField(String name) {
        return getRegistry().isRegisteredField(name);
    }

    public void registerFieldType(SchemaField field) {
        getRegistry().registerFieldType(field);
    }

    public SchemaField getRegisteredField(String name) {
        return getRegistry().getRegisteredField(name);
    }

    private void throwUnsupportedFieldType(Object value, String name) {
        throw new IllegalArgumentException(value.getClass()
                + " not supported for name " + name + " with value=" + value);
    }

    public Field valueOf(String name, String value, SchemaField registeredField) {
        Field ret = null;
        // getLuceneFieldType throws for unregistered names, so throwUnsupportedFieldType is
        // reached only when LuceneFieldType.valueOf returns null.
        LuceneFieldType type = getLuceneFieldType(name, registeredField);
        if (type != null) {
            ret = type.toField(value, registeredField);
        } else {
            throwUnsupportedFieldType(value, name);
        }
        return ret;
    }

    public Field valueOf(String name, Object value, SchemaField registeredField) {
        Field ret = null;
        LuceneFieldType type = getLuceneFieldType(name, registeredField);
        if (type != null) {
            ret = type.toField(value, registeredField);
        } else {
            throwUnsupportedFieldType(value, name);
        }
        return ret;
    }

    public Field facetValueOf(String name, Object value, SchemaField registeredField) {
        Field ret = null;
        LuceneFieldType type = getLuceneFieldType(name, registeredField);
        if (type != null) {
            // The kind of facet field built comes from the facet type set in the configuration.
            ret = type.toFacetField(value, registeredField,
                    config.getFacetType());
        } else {
            throwUnsupportedFieldType(value, name);
        }
        return ret;
    }

    private LuceneFieldType getLuceneFieldType(String name,
            SchemaField registeredField) {
        LuceneFieldType ret = null;
        // A SchemaField passed in takes precedence, and the registry is consulted only when it is
        // null.
        if (registeredField == null)
            registeredField = getRegisteredField(name);
        if (registeredField != null) {
            ret = LuceneFieldType.valueOf(registeredField);
        } else {
            throw new IllegalArgumentException(
                    "field name not supported/registered:" + name);
        }
        return ret;
    }

    /**
     * Replaces any snapshot under this name: a schema directory already there is deleted with its
     * files.
     */
    public LuceneSnapshot createSnapshot(String schemaName) throws IOException {
        File schemaFile = config.getSchemaFile(schemaName);
        if (schemaFile.exists()) {
            FileUtils.forceDelete(schemaFile);
        }
        // The new snapshot starts from an empty directory, and its map entry replaces any earlier
        // one under the same name.
        schemaFile.mkdirs();
        LuceneSnapshot snapshot = new LuceneSnapshot(schemaFile);
        snapshots.put(schemaName, snapshot);
        return snapshot;
    }
    
    public LuceneSnapshot getSnapshot(String schemaName) {
        if (schemaName == null) {
            // A null name maps to the default schema, and an unknown name returns null.
            schemaName = config.getDefaultSchemaName();
        }
        return snapshots.get(schemaName);
    }

    public Map<String, LuceneSnapshot> getSnapshots(LuceneConfiguration config) {

        final String schemaPrefix = config.getSchemaPrefix();
        final String indexLocation = config.getIndexLocation();
        File idxDirs = new File(indexLocation);
        TreeMap<String, LuceneSnapshot> map = new TreeMap<String, LuceneSnapshot>();

        // Both files and directories pass the prefix filter. listFiles returns null when the
        // location is not a readable directory, and the map is then left empty.
        File[] listFiles = idxDirs.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(schemaPrefix);
            }
        });
        if (listFiles != null && listFiles.length != 0) {
            for (File file : listFiles) {
                LuceneSnapshot snapshot = new LuceneSnapshot(file);
                map.put(file.getName(), snapshot);
            }
        }
        // Keys are kept in sorted order. Single operations lock the map, but compound steps must
        // synchronize on the returned map itself.
        return Collections.synchronizedSortedMap(map);
    }
    
    public int registeredFieldCounts() {
        return   getRegistry().registeredFieldCounts();
    }

    public void exportRegisteredFieldTypes(Writer out) throws IOException {
        getRegistry().exportRegisteredFieldTypes(out);
    }

    public void replaceSnapshot(String standbyDefaultSchemaName,
            String primaryDefaultSchemaName) {
        // Holding the map's own lock makes the remove and the put a single step for other users of
        // the map. A snapshot must already be registered under the standby name.
        synchronized (snapshots) {
            LuceneSnapshot standby = snapshots.remove(standbyDefaultSchemaName);
            // The standby is made primary before it is stored under the primary name, where it
            // replaces any snapshot already there.
            standby.setPrimary(config);
            snapshots.put(primaryDefaultSchemaName, standby);            
        }
        
    }

    public Set<String> getRegisteredFieldNames(boolean uppercase) {
        return getRegistry().getRegisteredFieldNames(uppercase);
    }
}
