package com.ralnoro.finserv.common.analysis.data.model.range;

/**
 * A described interval between two ends; an end without a value is open.
 */
public class Range<T> {

    /**
     * One end of a range: its value, or none for an open end, and whether the value belongs to the
     * range.
     */
    public static class MinMaxValue<T> {
        private final T value;
        public final boolean inclusive;

        public MinMaxValue(T value, boolean inclusive) {
            this.value = value;
            this.inclusive = inclusive;
        }

        /**
         * The end's value, or openValue when the end is open.
         */
        public T getValue(T openValue) {
            return value != null ? value : openValue;
        }
    }

    private final String description;
    private final MinMaxValue<T> min;
    private final MinMaxValue<T> max;

    public Range(String description, MinMaxValue<T> min, MinMaxValue<T> max) {
        this.description = description;
        this.min = min;
        this.max = max;
    }

    public String getDescription() {
        return description;
    }

    public MinMaxValue<T> getMin() {
        return min;
    }

    public MinMaxValue<T> getMax() {
        return max;
    }
}
