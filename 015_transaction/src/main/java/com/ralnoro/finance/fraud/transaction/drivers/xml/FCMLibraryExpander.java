/*
 * Builds an expanded copy of a library eagerly. A segment whose repeat count is zero is kept; any
 * other segment is replaced by one RepeatedSegmentMetadataImpl per repetition. The version comes
 * straight from the wrapped library.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces each template segment that has segment_repeats=N by its N repetitions, numbered from
 * 00.
 */
public class FCMLibraryExpander {

    public static FCMLibrary expand(final FCMLibrary lib) {
        final List<SegmentMetadata> segments = new ArrayList<SegmentMetadata>();
        for (SegmentMetadata seg : lib.getSegmentMetadata()) {
            int n = seg.getRepeatedSegments();
            // With a count of 3, the template is dropped and revisions 0, 1 and 2 take its place,
            // in that order. A negative count adds nothing.
            if (n == 0) {
                segments.add(seg);
            }
            for (int revision = 0; revision < n; revision++) {
                segments.add(new RepeatedSegmentMetadataImpl(seg, revision));
            }
        }
        return new FCMLibrary() {
            @Override
            public VersionMetadataImpl getVersionMetadata() {
                return lib.getVersionMetadata();
            }

            @Override
            public List<SegmentMetadata> getSegmentMetadata() {
                return segments;
            }
        };
    }

    private FCMLibraryExpander() {}
}
