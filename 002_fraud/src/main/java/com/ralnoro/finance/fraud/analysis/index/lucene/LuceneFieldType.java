/*
 * Maps JDBC column type codes to how values are indexed, faceted and queried in Lucene. Each
 * constant turns values into Lucene fields or facet fields, builds range or exact-term queries,
 * range facet counts, min and max over indexed terms, term comparisons and a data-type name,
 * returning null where it has no answer. A SchemaField reaches its constant through its data-type
 * code in a static map filled from every constant. Several constants forward to a sibling, and
 * NUMERIC and DECIMAL dispatch on the type class that toNormalizedJavaClass derived from precision
 * and scale. Shared frozen FieldTypes cover non-searchable long and string fields.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFacetField.FacetType;
import com.ralnoro.finance.fraud.analysis.index.lucene.MultiFacetsCreator.MultiFacetsParams;
import com.ralnoro.finance.fraud.analysis.sql.DbField;
import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;
import com.ralnoro.finserv.common.analysis.data.model.range.Range;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.DoubleFieldSource;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.NumericUtils;

/**
 * Each constant carries its JDBC type code in type, and that code is the key in fieldTypeMaps; if
 * two constants shared a code, HashMap.put would leave only the later one in declaration order
 * reachable through valueOf.
 */
public enum LuceneFieldType {

    /**
     * Indexes 64-bit integers as Lucene LongField terms; it is also the Long target that NUMERIC
     * and DECIMAL forward to after choosing Long from precision and scale.
     */
    BIGINT(Types.BIGINT) {
        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Long.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {

            // getFieldType gives a frozen non-searchable type only when the schema field is not
            // searchable; a null result selects the ordinary indexed LongField whose store flag
            // comes from LuceneStore.valueOf.
            FieldType ft = getFieldType(lf, Long.class);

            if (ft != null) {
                // Long.valueOf throws NumberFormatException for text that is not a plain integer,
                // such as "12.5".
                return new LongField(lf.name(), Long.valueOf(value), ft);
            } else {
                return new LongField(lf.name(), Long.valueOf(value), LuceneStore.valueOf(lf));
            }

        }

        @Override
        Field toField(Object value, SchemaField lf) {
            FieldType ft = getFieldType(lf, Long.class);

            if (ft != null) {
                // A (long) cast on an Object unboxes through Long, so the value must already be a
                // Long instance; an Integer or BigDecimal throws ClassCastException, which is why
                // NUMERIC converts BigDecimal values before calling here.
                return new LongField(lf.name(), (long) value, ft);
            } else {
                return new LongField(lf.name(), (long) value, LuceneStore.valueOf(lf));
            }
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            // A null bound stays null, which NumericRangeQuery treats as open on that side; there
            // is no isNumber check here, so a non-numeric bound throws NumberFormatException
            // instead of opening the range.
            Long min = start != null ? Long.valueOf(start) : null;
            Long max = end != null ? Long.valueOf(end) : null;
            return NumericRangeQuery.newLongRange(field, min, max, minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // Numeric fields are indexed as prefix-coded bytes, so the plain text of the incoming
            // term is re-encoded at shift 0 to match the full-precision term; text "42" becomes
            // the prefix-coded bytes of 42L under the same field name.
            return new TermQuery(new Term(term.field(), longToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            // Reads the smallest full-precision long among the field's indexed terms.
            return NumericUtils.getMinLong(terms);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return NumericUtils.getMaxLong(terms);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Terms are prefix-coded longs, so both are decoded before comparing, giving numeric
            // order rather than raw byte order.
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.LONG_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // The cast needs a Long object; which facet field is built depends on facetType as
            // mapped in toLongFacetField.
            return toLongFacetField((long) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Counts hits per long range over the field's numeric values through
            // toLongFacetCounts.
            return toLongFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Stores dates as plain strings: there is no FieldType lookup, so a DATE field is a
     * StringField whatever its searchable flag, and every numeric operation answers null.
     */
    DATE(Types.DATE) {
        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return new StringField(lf.name(), value, LuceneStore.valueOf(lf));
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // String.valueOf turns a null value into the text "null" rather than failing, so such
            // a document is indexed with that literal text.
            return new StringField(lf.name(), String.valueOf(value), LuceneStore.valueOf(lf));
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String min, String max, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            // Null tells the caller there is no numeric range query for string-encoded dates.
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Ordering is that of String.compareTo on the decoded text, not any date arithmetic.
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.DATE_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    },

    /**
     * Handled exactly like DATE, including reporting the date data-type name.
     */
    TIME(Types.TIME) {
        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return new StringField(lf.name(), value, LuceneStore.valueOf(lf));
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return new StringField(lf.name(), String.valueOf(value), LuceneStore.valueOf(lf));
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String min, String max, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            // TIME shares the date data-type name with DATE and TIMESTAMP.
            return LuceneFieldType.DATE_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    },

    /**
     * Unlike DATE and TIME, honours the searchable and stored flags through getFieldType, in the
     * same way as VARCHAR.
     */
    TIMESTAMP(Types.TIMESTAMP) {
        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {

            // Uses the string variants of the shared non-searchable types; for searchable fields
            // ft is null and the default StringField is built.
            FieldType ft = getFieldType(lf, String.class);

            if (ft != null) {
                // Returns null for the not-stored variant, so callers adding the result to a
                // document must skip null; the stored variant becomes a generic Field that is kept
                // with the document but cannot be searched.
                return ft == STRING_TYPE_NOT_SEARCHABLE_NOT_STORED ? null : new Field(lf.name(), value, ft);
            } else {
                return new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }

        }

        @Override
        Field toField(Object value, SchemaField lf) {

            // The Object path trims surrounding whitespace, which the String overload does not, so
            // a padded value " a " is indexed as "a" here but kept padded there.
            String val = String.valueOf(value).trim();
            FieldType ft = getFieldType(lf, String.class);

            if (ft != null) {
                return ft == STRING_TYPE_NOT_SEARCHABLE_NOT_STORED ? null : new Field(lf.name(), val, ft);
            } else {
                return new StringField(lf.name(), val, LuceneStore.valueOf(lf));
            }

        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String min, String max, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.DATE_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    },

    /**
     * Indexes 32-bit values as IntField; getFieldType is not consulted, so a non-searchable
     * INTEGER field is still indexed.
     */
    INTEGER(Types.INTEGER) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Integer.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            // Integer.valueOf throws NumberFormatException on text that is not a whole number in
            // int range.
            return new IntField(lf.name(), Integer.valueOf(value), LuceneStore.valueOf(lf));
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // (int) on an Object requires an Integer instance; a Long or BigDecimal throws
            // ClassCastException.
            return new IntField(lf.name(), (int) value, LuceneStore.valueOf(lf));
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            // Bounds that fail NumberUtils.isNumber become null, so text such as "abc" opens that
            // side of the range instead of failing; text such as "1.5" passes isNumber but then
            // throws NumberFormatException in Integer.valueOf.
            Integer min = start != null && NumberUtils.isNumber(start) ? Integer.valueOf(start) : null;
            Integer max = end != null && NumberUtils.isNumber(end) ? Integer.valueOf(end) : null;
            return NumericRangeQuery.newIntRange(field, min, max, minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // Re-encodes the term text as a shift-0 prefix-coded int so the query matches the
            // indexed full-precision term.
            return new TermQuery(new Term(term.field(), intToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            // Reads the smallest full-precision int among the field's indexed terms.
            return NumericUtils.getMinInt(terms);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return NumericUtils.getMaxInt(terms);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Decodes both prefix-coded ints before comparing, giving numeric order.
            return compareAsInt(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.INTEGER_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // The Integer is widened to long, so integer facets use the long helper and, for the
            // doc-value kinds, a NumericDocValuesField.
            return toLongFacetField((int) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Integer columns share the long range counting, matching the long doc values written
            // by toLongFacetField.
            return toLongFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Every operation forwards to INTEGER, so SMALLINT columns are indexed, queried and faceted as
     * ints.
     */
    SMALLINT(Types.SMALLINT) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return INTEGER.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return INTEGER.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return INTEGER.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return INTEGER.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return INTEGER.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            return INTEGER.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return INTEGER.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // INTEGER ignores the SchemaField when comparing, so null is passed on.
            return INTEGER.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return INTEGER.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return INTEGER.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return INTEGER.toRangeFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Indexes doubles as DoubleField, whose terms are sortable longs; that encoding is why
     * comparison and min and max go through long decoding.
     */
    DOUBLE(Types.DOUBLE) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Double.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return new DoubleField(lf.name(), Double.valueOf(value), LuceneStore.valueOf(lf));
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // (double) on an Object requires a Double instance; a Float or Integer throws
            // ClassCastException.
            return new DoubleField(lf.name(), (double) value, LuceneStore.valueOf(lf));
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            // Non-numeric bound text opens that side of the range, as in INTEGER; "1.5" parses
            // normally here.
            Double min = start != null && NumberUtils.isNumber(start) ? Double.valueOf(start) : null;
            Double max = end != null && NumberUtils.isNumber(end) ? Double.valueOf(end) : null;
            return NumericRangeQuery.newDoubleRange(field, min, max, minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // Converts the text to the order-preserving sortable long of the double before prefix
            // coding, matching how DoubleField indexes values; "1.5" is parsed, mapped by
            // doubleToSortableLong, then encoded at shift 0.
            return new TermQuery(new Term(term.field(), doubleToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            // The smallest sortable long is mapped back to a double; since the mapping preserves
            // order, it is the smallest double value.
            return NumericUtils.sortableLongToDouble(NumericUtils.getMinLong(terms));
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return NumericUtils.sortableLongToDouble(NumericUtils.getMaxLong(terms));
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Sortable longs keep double order, so comparing decoded longs orders double terms
            // numerically, negative values included.
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.DOUBLE_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toDoubleFacetField((double) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return toDoubleFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Forwards everything to DOUBLE, so FLOAT columns are indexed, queried and faceted as doubles
     * rather than Lucene floats.
     */
    FLOAT(Types.FLOAT) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            return DOUBLE.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return DOUBLE.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // DOUBLE ignores the SchemaField when comparing, so null is passed on.
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return DOUBLE.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Registered under code 101 and behaves as DOUBLE in every operation.
     */
    BINARY_DOUBLE(101) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            return DOUBLE.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return DOUBLE.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Calls the double facet helper directly, the same path DOUBLE.toFacetField takes, so
            // the value must be a Double object.
            return DOUBLE.toDoubleFacetField((double) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Indexes values as Lucene FloatField, yet reports the double data-type name and facets and
     * range-counts through the double helpers.
     */
    REAL(Types.REAL) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Float.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return new FloatField(lf.name(), Float.valueOf(value), LuceneStore.valueOf(lf));
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // (float) on an Object requires a Float instance; a Double or BigDecimal throws
            // ClassCastException.
            return new FloatField(lf.name(), (float) value, LuceneStore.valueOf(lf));
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            // Non-numeric bound text opens that side of the range, as in INTEGER and DOUBLE.
            Float min = start != null && NumberUtils.isNumber(start) ? Float.valueOf(start) : null;
            Float max = end != null && NumberUtils.isNumber(end) ? Float.valueOf(end) : null;
            return NumericRangeQuery.newFloatRange(field, min, max, minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // Maps the parsed float to its order-preserving sortable int before prefix coding,
            // matching how FloatField indexes terms.
            return new TermQuery(new Term(term.field(), floatToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            // Maps the smallest sortable int back to a float; the mapping preserves order.
            return NumericUtils.sortableIntToFloat(NumericUtils.getMinInt(terms));
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return NumericUtils.sortableIntToFloat(NumericUtils.getMaxInt(terms));
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // float terms are indexed as prefix-coded sortable ints
            return compareAsInt(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            // A REAL field therefore reports itself as double to callers of toDataTypeName.
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Widens any Number to double, so a Float or even an Integer value is accepted here,
            // unlike the cast-based paths of the other constants.
            return DOUBLE.toDoubleFacetField(((Number) value).doubleValue(), lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Range counting reads the field through DOUBLE's path, building DoubleRanges over a
            // DoubleFieldSource unless param supplies its own ValueSource.
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }
    },

    /**
     * Has no indexing of its own: each operation dispatches on the SchemaField's type class to
     * INTEGER, BIGINT, DOUBLE or REAL and throws IllegalArgumentException for any other class,
     * including the String fallback below.
     */
    NUMERIC(Types.NUMERIC) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {

            // Chooses the class from scale and precision: scale 0 and precision 9 gives Integer,
            // scale 0 and precision 10 gives Long, scale 2 and precision 10 gives Float, scale 2
            // and precision 12 gives Double, and a negative scale matches no branch and stays
            // String.
            Class<?> ret = String.class;

            // Needs a non-null DbField, unlike the constants that valueOf(String, VariableType)
            // calls with null.
            if (df.getScale() == 0 && df.getPrecision() <= 9) {
                ret = Integer.class;
            } else if (df.getScale() == 0 && df.getPrecision() > 9) {
                ret = Long.class;
            } else if (df.getScale() > 0 && df.getPrecision() > 10) {
                ret = Double.class;
            } else if (df.getScale() > 0 && df.getPrecision() <= 10) {
                ret = Float.class;
            }

            return ret;
        }

        @Override
        Field toField(String value, SchemaField lf) {

            // Depends on the type class chosen by toNormalizedJavaClass when the SchemaField was
            // built; a schema field whose class is String reaches the throw.
            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(value, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(value, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(value, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(value, lf);
            }

            // The message names the value's class, which for this overload is String.
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + value.getClass());
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // A BigDecimal would fail the casts inside the delegates, so it is first narrowed to
            // the type class; other objects pass through unchanged and must already be the
            // matching boxed type.
            Object objValue = getObjectFromOtherTypes(value, lf.getTypeClass());

            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(objValue, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(objValue, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(objValue, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(objValue, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + value.getClass());
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {

            // Same four-way dispatch as toField; the bound texts are parsed by the chosen
            // delegate.
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Float.class) {
                return REAL.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);

        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {

            // The delegate re-encodes the term text in its own prefix-coded form, so a Long-typed
            // column queried with "7" matches the long term 7.
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.newTermQuery(term, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.newTermQuery(term, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.newTermQuery(term, lf);
            } else if (typeClass == Float.class) {
                return REAL.newTermQuery(term, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            // The delegate decides how terms are decoded, e.g. REAL maps sortable ints back to
            // floats.
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.getMin(terms, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMin(terms, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMin(terms, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMin(terms, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.getMax(terms, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMax(terms, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMax(terms, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMax(terms, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                // lf is needed here only for dispatch; the delegates ignore it, so null is passed
                // on.
                return INTEGER.compareTo(primary, secondary, null);
            } else if (typeClass == Long.class) {
                return BIGINT.compareTo(primary, secondary, null);
            } else if (typeClass == Double.class) {
                return DOUBLE.compareTo(primary, secondary, null);
            } else if (typeClass == Float.class) {
                return REAL.compareTo(primary, secondary, null);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.toDataTypeName(lf);
            } else if (typeClass == Long.class) {
                return BIGINT.toDataTypeName(lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.toDataTypeName(lf);
            } else if (typeClass == Float.class) {
                return REAL.toDataTypeName(lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {

            // Converted before dispatch so a BigDecimal reaches the casts in INTEGER, BIGINT or
            // DOUBLE as the right boxed type; for Float, REAL widens through Number in any case.
            value = getObjectFromOtherTypes(value, lf.getTypeClass());

            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.toFacetField(value, lf, facetType);
            } else if (typeClass == Long.class) {
                return BIGINT.toFacetField(value, lf, facetType);
            } else if (typeClass == Double.class) {
                return DOUBLE.toFacetField(value, lf, facetType);
            } else if (typeClass == Float.class) {
                return REAL.toFacetField(value, lf, facetType);
            }

            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Integer and Long classes end in long range counting, Double and Float in double
            // range counting.
            Class<?> typeClass = lf.getTypeClass();

            if (typeClass == Integer.class) {
                return INTEGER.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Long.class) {
                return BIGINT.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Double.class) {
                return DOUBLE.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Float.class) {
                return REAL.toRangeFacetCounts(lf, param, ranges);
            }

            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }
    },

    /**
     * Identical to NUMERIC in every operation, so the same precision and scale rules decide the
     * Java class.
     */
    DECIMAL(Types.DECIMAL) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return NUMERIC.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return NUMERIC.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return NUMERIC.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) throws IOException {
            return NUMERIC.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) throws IOException {
            return NUMERIC.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Unlike SMALLINT and FLOAT, passes lf on because NUMERIC needs its type class for
            // dispatch.
            return NUMERIC.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return NUMERIC.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return NUMERIC.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return NUMERIC.toRangeFacetCounts(lf, param, ranges);
        }
    },

    /**
     * Binary columns are not indexed: toNormalizedJavaClass, toField and every query, facet and
     * min or max method return null, and only compareTo does work, comparing terms as UTF-8 text.
     */
    VARBINARY(Types.VARBINARY) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            // valueOf(DbField) passes this null class into the new SchemaField.
            return null;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return null;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return null;
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return null;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return null;
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    },

    /**
     * Behaves as VARBINARY, partly by forwarding and partly by returning null directly.
     */
    BINARY(Types.BINARY) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return VARBINARY.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return VARBINARY.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return VARBINARY.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return VARBINARY.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return VARBINARY.toRangeFacetCounts(lf, param, ranges);
        }

    },

    /**
     * Indexes text as a single untokenized StringField when searchable; non-searchable fields get
     * the shared stored-only type or no field at all.
     */
    VARCHAR(Types.VARCHAR) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {

            // For searchable fields ft is null and the default StringField, indexed as one whole
            // term, is built.
            FieldType ft = getFieldType(lf, String.class);

            if (ft != null) {
                // A null result must be skipped by the caller rather than added to a document.
                return ft == STRING_TYPE_NOT_SEARCHABLE_NOT_STORED ? null : new Field(lf.name(), value, ft);
            } else {
                return new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }

        }

        @Override
        Field toField(Object value, SchemaField lf) {

            // Only the Object path trims, so values read as objects lose leading and trailing
            // spaces while those given as text keep them.
            String val = String.valueOf(value).trim();
            FieldType ft = getFieldType(lf, String.class);

            if (ft != null) {
                return ft == STRING_TYPE_NOT_SEARCHABLE_NOT_STORED ? null : new Field(lf.name(), val, ft);
            } else {
                return new StringField(lf.name(), val, LuceneStore.valueOf(lf));
            }

        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LuceneFieldType.STRING_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Empty text produces no facet field; see toStringFacetField for how facet kinds map
            // for strings.
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    },

    /**
     * Forwards indexing, queries, comparison and facets to VARCHAR, so fixed-width values are
     * trimmed only on the Object path.
     */
    CHAR(Types.CHAR) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, SchemaField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
                SchemaField lf) {
            return VARCHAR.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return VARCHAR.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, SchemaField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return VARCHAR.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return VARCHAR.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return VARCHAR.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }

    };

    /**
     * Prefix of the IllegalArgumentException messages thrown by the NUMERIC dispatch.
     */
    private static final String NOT_SUPPORTED_TYPE = "Not supported type:";

    /**
     * JDBC type code of this constant, the key under which fieldTypeMaps holds it.
     */
    private final int type;

    /**
     * Filled once in the static block from values() and read only by valueOf(int); nothing in this
     * enum changes it afterwards.
     */
    private static final Map<Integer, LuceneFieldType> fieldTypeMaps = new HashMap<Integer, LuceneFieldType>();

    /**
     * Shared, frozen FieldType instances for non-searchable fields, built in the static block;
     * getFieldType hands them out and TIMESTAMP and VARCHAR compare against one of them by
     * identity.
     */
    private static final FieldType LONG_TYPE_NOT_SEARCHABLE_STORED;
    private static final FieldType LONG_TYPE_NOT_SEARCHABLE_NOT_STORED;

    private static final FieldType STRING_TYPE_NOT_SEARCHABLE_STORED;
    private static final FieldType STRING_TYPE_NOT_SEARCHABLE_NOT_STORED;

    static {

        // Enum constants are constructed before this static block runs, so values() already holds
        // every constant and the map is complete before any valueOf call.
        for (LuceneFieldType ft : values()) {
            fieldTypeMaps.put(ft.type, ft);
        }

        // IndexOptions.NONE keeps the value out of the inverted index so it cannot be searched,
        // numeric type LONG is what LongField accepts for a custom type, and freeze makes the
        // shared instance immutable.
        LONG_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
        LONG_TYPE_NOT_SEARCHABLE_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setIndexOptions(IndexOptions.NONE);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setNumericType(FieldType.NumericType.LONG);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.freeze();

        // Differs from the stored variant only in leaving stored at false.
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setIndexOptions(IndexOptions.NONE);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setNumericType(FieldType.NumericType.LONG);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();

        // Untokenized and stored, so the whole string is kept with the document and can be read
        // back though it cannot be searched.
        STRING_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
        STRING_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setIndexOptions(IndexOptions.NONE);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED.freeze();

        // Lucene refuses a string field that is neither indexed nor stored, so TIMESTAMP and
        // VARCHAR give no field for this type.
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setIndexOptions(IndexOptions.NONE);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();

    }

    LuceneFieldType(int type) {
        this.type = type;
    }

    /**
     * Returns null whenever the field is searchable or clazz is neither Long nor String, which
     * callers treat as the default field; otherwise picks the stored or not-stored shared type
     * from lf.store(). Example: a VARCHAR field with isSearchable false and store false yields
     * STRING_TYPE_NOT_SEARCHABLE_NOT_STORED, so VARCHAR.toField returns null.
     */
    protected FieldType getFieldType(SchemaField lf, Class<?> clazz) {
        FieldType ft = null;

        // Searchable fields never get a custom type here.
        if (!lf.isSearchable()) {

            if (clazz == Long.class) {

                if (lf.store()) {
                    ft = LONG_TYPE_NOT_SEARCHABLE_STORED;
                } else {
                    ft = LONG_TYPE_NOT_SEARCHABLE_NOT_STORED;
                }

            }

            if (clazz == String.class) {

                if (lf.store()) {
                    ft = STRING_TYPE_NOT_SEARCHABLE_STORED;
                } else {
                    ft = STRING_TYPE_NOT_SEARCHABLE_NOT_STORED;
                }

            }

        }

        return ft;
    }

    Field toFloatFacetField(float value, SchemaField lf, FacetType facetType) {
        Object o = null;

        // DOCVALUE and TAXO_DOCVALUE both map to a numeric doc-values field, SORTED and TAXO to a
        // text label; any other facetType, including null, leaves o null so the method returns
        // null.
        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new FloatDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), new String[] { String.valueOf(value) });
        }
        return (Field) o;
    }

    Field toDoubleFacetField(double value, SchemaField lf, FacetType facetType) {
        Object o = null;

        // The doc-value kinds keep the double itself for range counting; the sorted-set and
        // taxonomy kinds label the document with its text, so 2.5 becomes "2.5".
        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new DoubleDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), new String[] { String.valueOf(value) });
        }
        return (Field) o;
    }

    /**
     * Used by BIGINT and, after widening, INTEGER and SMALLINT; the doc-value kinds write the
     * NumericDocValuesField that range counting can later read.
     */
    Field toLongFacetField(long value, SchemaField lf, FacetType facetType) {
        Object o = null;

        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new NumericDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), new String[] { String.valueOf(value) });
        }
        return (Field) o;
    }

    /**
     * Maps facet kinds differently from the numeric helpers: DOCVALUE and SORTED both give a
     * sorted-set facet, while TAXO and TAXO_DOCVALUE give a taxonomy FacetField. Empty text gives
     * null; a null value becomes the text "null" through String.valueOf and is faceted under that
     * label.
     */
    Field toStringFacetField(Object value, SchemaField lf, FacetType facetType) {
        String val = String.valueOf(value);
        Object o = null;

        if (!val.isEmpty()) {
            if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.SORTED_FACET_FIELD) {
                o = new SortedSetDocValuesFacetField(lf.name(), val);
            } else if (facetType == FacetType.TAXO_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
                o = new FacetField(lf.name(), new String[] { val });
            }
        }

        return (Field) o;
    }

    /**
     * Converts each NumericalRange into a DoubleRange and hands them to Lucene in the set's
     * iteration order; param.fc supplies the collected hits and param.query the fast-match query,
     * and the counting is done when the DoubleRangeFacetCounts is built.
     */
    Facets toDoubleFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
        List<DoubleRange> doubleRanges = new ArrayList<DoubleRange>();

        for (NumericalRange range : ranges) {
            DoubleRange doubleRange = getDoubleRange(range);
            doubleRanges.add(doubleRange);
        }

        ValueSource vs = param.vs;

        // Without a ValueSource in param, values are read from the field's numeric doc values
        // under its own name, such as those written by DoubleDocValuesField.
        if (vs == null) {
            vs = new DoubleFieldSource(lf.name());
        }

        DoubleRangeFacetCounts facets = new DoubleRangeFacetCounts(lf.name(), vs, param.fc, param.query, doubleRanges.toArray(new DoubleRange[0]));
        return facets;
    }

    Facets toLongFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
        List<LongRange> longRanges = new ArrayList<LongRange>();

        for (NumericalRange range : ranges) {
            LongRange longRange = getLongRange(range);
            longRanges.add(longRange);
        }

        ValueSource vs = param.vs;

        // LongFieldSource reads the field's numeric doc values, such as those written by
        // toLongFacetField for the doc-value facet kinds.
        if (vs == null) {
            vs = new LongFieldSource(lf.name());
        }

        LongRangeFacetCounts facets = new LongRangeFacetCounts(lf.name(), vs, param.fc, param.query, longRanges.toArray(new LongRange[0]));
        return facets;
    }

    /**
     * Each bound comes from getValue with the Constants long limits as its argument and is
     * truncated to long by longValue(); the range description becomes the Lucene range label and
     * each bound keeps its own inclusive flag.
     */
    private LongRange getLongRange(NumericalRange range) {
        Range.MinMaxValue<Number> min = range.getMin();
        Range.MinMaxValue<Number> max = range.getMax();

        return new LongRange(range.getDescription(), min.getValue(Constants.LONG_MIN_VALUE_AS_DOUBLE).longValue(), min.inclusive,
                max.getValue(Constants.LONG_MAX_VALUE_AS_DOUBLE).longValue(), max.inclusive);
    }

    /**
     * Double counterpart of getLongRange, with negative and positive infinity as the getValue
     * arguments and no truncation.
     */
    private DoubleRange getDoubleRange(NumericalRange range) {
        Range.MinMaxValue<Number> min = range.getMin();
        Range.MinMaxValue<Number> max = range.getMax();

        return new DoubleRange(range.getDescription(), min.getValue(Double.NEGATIVE_INFINITY).doubleValue(), min.inclusive,
                max.getValue(Double.POSITIVE_INFINITY).doubleValue(), max.inclusive);
    }

    /**
     * Converts text into the Lucene field for lf; several constants return null, which callers
     * must skip.
     */
    abstract Field toField(String value, SchemaField lf);

    /**
     * Object variant; the numeric constants cast the value, so it must already be the matching
     * boxed type unless NUMERIC or DECIMAL converts it first.
     */
    abstract Field toField(Object value, SchemaField lf);

    /**
     * Builds the facet field of the given kind, or null when the kind or the type has no facet
     * form.
     */
    abstract Field toFacetField(Object value, SchemaField lf, FacetType facetType);

    abstract Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException;

    /**
     * min and max are bound texts, null for an open side; string, date and binary constants return
     * null.
     */
    abstract NumericRangeQuery<?> getNumericRangeQuery(String field, String min, String max, boolean minInclusive, boolean maxInclusive,
            SchemaField lf);

    abstract Query newTermQuery(Term term, SchemaField lf);

    /**
     * Decides the Java class recorded in a SchemaField; only NUMERIC and DECIMAL read df.
     */
    abstract Class<?> toNormalizedJavaClass(DbField df);

    /**
     * Returns null for constants without numeric terms; NUMERIC and DECIMAL need lf for dispatch
     * while the other constants ignore it.
     */
    public abstract Number getMin(Terms terms, SchemaField lf) throws IOException;

    public abstract Number getMax(Terms terms, SchemaField lf) throws IOException;

    public abstract String toDataTypeName(SchemaField lf);

    /**
     * Orders two indexed terms by the value they encode: prefix-coded numbers are decoded first,
     * while text is compared as strings.
     */
    public abstract int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf);

    /**
     * Names handed out by toDataTypeName; REAL and FLOAT, for instance, both report
     * DOUBLE_DATATYPE_NAME.
     */
    public static final String STRING_DATATYPE_NAME = "string";
    public static final String LONG_DATATYPE_NAME = "long";
    public static final String INTEGER_DATATYPE_NAME = "integer";
    public static final String SHORT_DATATYPE_NAME = "short";
    public static final String DOUBLE_DATATYPE_NAME = "double";
    public static final String BYTE_DATATYPE_NAME = "byte";
    public static final String FLOAT_DATATYPE_NAME = "float";
    public static final String DATE_DATATYPE_NAME = "date";
    public static final String BOOLEAN_DATATYPE_NAME = "boolean";
    public static final String BINARY_DATATYPE_NAME = "binary";

    /**
     * Narrows a BigDecimal to the given boxed type: 12.75 with Integer gives 12, the fraction
     * dropped, and with Float gives 12.75f, while values beyond int or long range wrap because
     * intValue and longValue keep only the low-order bits. Other values, or a BigDecimal with
     * another target such as String, come back unchanged; a null value throws NullPointerException
     * at getClass.
     */
    Object getObjectFromOtherTypes(Object value, Class<?> returnedType) {
        Object objValue = value;
        // An exact class check, so a subclass of BigDecimal passes through unconverted.
        if (value.getClass() == BigDecimal.class) {
            BigDecimal param = (BigDecimal) value;

            if (returnedType == Integer.class) {
                objValue = param.intValue();
            } else if (returnedType == Long.class) {
                objValue = param.longValue();
            } else if (returnedType == Double.class) {
                objValue = param.doubleValue();
            } else if (returnedType == Float.class) {
                objValue = param.floatValue();
            }
        }

        return objValue;
    }

    /**
     * Resolves the constant from the SchemaField's data-type code.
     */
    public static final LuceneFieldType valueOf(SchemaField lf) {
        return valueOf(lf.getDataType());
    }

    /**
     * Unknown codes throw IllegalArgumentException rather than returning null.
     */
    private static final LuceneFieldType valueOf(int type) {
        LuceneFieldType ret = fieldTypeMaps.get(type);

        if (ret == null) {
            throw new IllegalArgumentException("Invalid int type:" + type);
        }

        return ret;
    }

    /**
     * Builds a SchemaField from a variable type without any DbField, so toNormalizedJavaClass
     * receives null; that works because DATE, VARCHAR and DOUBLE ignore the argument. Any variable
     * type not named in a case falls to VARCHAR.
     */
    public static final SchemaField valueOf(String name, VariableType varType) {
        SchemaField field = null;
        LuceneFieldType fieldType = null;

        switch (varType) {

        case DATE:
        case DATETIME:

            // DATE and DATETIME share the DATE constant, so both are indexed as plain strings.
            fieldType = valueOf(Types.DATE);
            field = new SchemaField(name, Types.DATE, fieldType.toNormalizedJavaClass(null));
            break;

        case TIME:
        // TIME goes to VARCHAR rather than the TIME constant, so it follows VARCHAR's searchable
        // and stored handling.
        case CHARACTER:

            fieldType = valueOf(Types.VARCHAR);
            field = new SchemaField(name, Types.VARCHAR, fieldType.toNormalizedJavaClass(null));
            break;

        case CURRENCY:
        case NUMERIC:

            // Currency and numeric variables become doubles, giving DoubleField indexing and
            // double range facets.
            fieldType = valueOf(Types.DOUBLE);
            field = new SchemaField(name, Types.DOUBLE, fieldType.toNormalizedJavaClass(null));
            break;

        default:

            fieldType = valueOf(Types.VARCHAR);
            field = new SchemaField(name, Types.VARCHAR, fieldType.toNormalizedJavaClass(null));
            break;

        }

        return field;
    }

    /**
     * Resolves the column's JDBC code to a constant, throwing IllegalArgumentException for an
     * unknown code, and records the class chosen by toNormalizedJavaClass, which for NUMERIC and
     * DECIMAL depends on the column's precision and scale.
     */
    public static final SchemaField valueOf(DbField df) {

        SchemaField field = null;
        LuceneFieldType fieldType = valueOf(df.getDbType());

        if (fieldType != null) {
            field = new SchemaField(df.getName(), df.getDbType(), fieldType.toNormalizedJavaClass(df));
        }

        return field;
    }

    /******************************************
     * ----------------utility methods----------
     *
     ******************************************/

    public static final int compareAsLong(BytesRef primary, BytesRef secondary) {
        // Decodes full-precision prefix-coded terms; bytes that are not prefix-coded as a long
        // throw NumberFormatException.
        long primaryLong = NumericUtils.prefixCodedToLong(primary);
        long secondaryLong = NumericUtils.prefixCodedToLong(secondary);
        return Long.compare(primaryLong, secondaryLong);
    }

    public static final int compareAsInt(BytesRef primary, BytesRef secondary) {
        // Same as compareAsLong for int-encoded terms, used for both IntField and FloatField
        // terms.
        int primaryInt = NumericUtils.prefixCodedToInt(primary);
        int secondaryInt = NumericUtils.prefixCodedToInt(secondary);
        return Integer.compare(primaryInt, secondaryInt);
    }

    /**
     * Decodes both terms as UTF-8 and uses String.compareTo, which orders by UTF-16 code units, so
     * "B" sorts before "a".
     */
    public static final int compareAsString(BytesRef primary, BytesRef secondary) {
        String primaryString = primary.utf8ToString();
        String secondaryString = secondary.utf8ToString();
        return primaryString.compareTo(secondaryString);
    }

    /**
     * Encodes the parsed value at shift 0, the full-precision form, so a TermQuery on it matches
     * exactly that stored value; text that is not a whole number in long range throws
     * NumberFormatException.
     */
    public static final BytesRef longToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.longToPrefixCoded(Long.parseLong(text), 0, result);
        return result.get();
    }

    /**
     * The text is first turned into its order-preserving sortable long, so "-0.5" encodes below
     * "0.5" in byte order just as it does numerically.
     */
    public static final BytesRef doubleToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.longToPrefixCoded(NumericUtils.doubleToSortableLong(Double.parseDouble(text)), 0, result);
        return result.get();
    }

    /**
     * Int counterpart of longToPrefixCoded; text outside int range throws NumberFormatException.
     */
    public static final BytesRef intToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.intToPrefixCoded(Integer.parseInt(text), 0, result);
        return result.get();
    }

    /**
     * Float text goes through floatToSortableInt before prefix coding, matching the form
     * FloatField writes to the index.
     */
    public static final BytesRef floatToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.intToPrefixCoded(NumericUtils.floatToSortableInt(Float.parseFloat(text)), 0, result);
        return result.get();
    }
}
