package com.ralnoro.finserv.common.analysis.data.model.range;

/**
 * A range of numbers, as a numeric field is faceted by.
 */
public class NumericalRange extends Range<Number> {

    public NumericalRange(String description, MinMaxValue<Number> min, MinMaxValue<Number> max) {
        super(description, min, max);
    }
}
