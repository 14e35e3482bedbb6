package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;

import org.apache.lucene.document.Field;

/**
 * Whether Lucene keeps a field's value for reading back, as its schema field says.
 */
final class LuceneStore {

    private LuceneStore() {
    }

    static Field.Store valueOf(SchemaField lf) {
        return lf.store() ? Field.Store.YES : Field.Store.NO;
    }
}
