package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a simple List of segment names parsed from a whitespace
 * separated string.
 *
 */
public class SegmentList {

    private final List<String> list = new ArrayList<String>();

    /**
     * Null or blank input gives an empty list, and "  A  B " gives [A, B]. getList returns this
     * internal list itself.
     */
    public SegmentList(String input) {
        if (input != null) {
            String s = input.trim();
            String[] tokens = s.split("\\s+");
            for (String token : tokens)
                if (!token.equals(""))
                    list.add(token);
        }
    }

    public List<String> getList() {
        return list;
    }
}
