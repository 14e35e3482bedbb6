/*
 * Builds the whole library in the constructor from one XML document. The DOM is parsed, the
 * version and the segments are loaded, and then each field is attached to the segment whose sort
 * order equals the field's segment ID. Segments must be loaded before fields for that lookup to
 * work. A parse error and a field with no matching segment both end in ConfigurationException.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import com.ralnoro.finance.fraud.transaction.ConfigurationException;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads an FCM metadata document: FCM_API_VERSION, FCM_SEGMENT_DEFINITION and
 * FCM_FIELD_DEFINITION elements. Each field joins the segment whose segment_sort_order it names.
 */
public class FCMLibraryImpl implements FCMLibrary {
    private final VersionMetadataImpl version;
    private final List<SegmentMetadataImpl> segments;

    public FCMLibraryImpl(InputStream is) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            throw new ConfigurationException("invalid metadata document", e);
        }
        version = VersionMetadataImpl.loadFromXML(doc);
        segments = SegmentMetadataImpl.loadFromXML(doc);
        for (FieldMetadataImpl field : FieldMetadataImpl.loadFromXML(doc)) {
            segmentOf(field).addField(field);
        }
    }

    private SegmentMetadataImpl segmentOf(FieldMetadata field) {
        // Linear search over the loaded list. When two segments share a sort order, the first one
        // in the list receives the field.
        for (SegmentMetadataImpl seg : segments) {
            if (seg.getSortOrder() == field.getSegmentID()) return seg;
        }
        throw new ConfigurationException("field " + field.getName() + ": no segment with sort order " + field.getSegmentID());
    }

    @Override
    public VersionMetadataImpl getVersionMetadata() {
        return version;
    }

    @Override
    public List<SegmentMetadataImpl> getSegmentMetadata() {
        return segments;
    }
}
