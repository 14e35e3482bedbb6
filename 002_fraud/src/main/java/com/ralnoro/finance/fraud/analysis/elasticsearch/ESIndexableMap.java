package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.Indexable;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;

/**
 * A row to be indexed in Elasticsearch; the table it came from is under "DBTABLE".
 */
public class ESIndexableMap extends IndexableMap {
    private static final long serialVersionUID = 1L;
    static final String TYPE_KEY = "DBTABLE";

    public ESIndexableMap() {
    }

    public ESIndexableMap(final IndexableMap values) {
        super(values);
    }

    public String getTableName() {
        final Object t = get(TYPE_KEY);
        return t == null ? null : t.toString();
    }

    /** The value as a date and time; null when there is none. */
    public DateTime getDateTime(final String key) {
        final Object v = get(key);
        return v == null ? null : new DateTime((Date)v);
    }

    /** The metadata value under that key (see {@link Indexable.MetaKeys}) as text; null when there is none. */
    public String meta(final String key) {
        final Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** The values, without the metadata, as a JSON document. */
    public String toText() throws IOException {
        final Map<String, Object> source = new HashMap<String, Object>(this);
        for (final Indexable.MetaKeys key : Indexable.MetaKeys.values()) {
            source.remove(key.name());
        }
        return XContentFactory.jsonBuilder().map(source).string();
    }
}
