package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.List;

/**
 * The metadata of one message API version: its version and its segments with their fields.
 */
public interface FCMLibrary {

    public VersionMetadataImpl getVersionMetadata();

    public List<? extends SegmentMetadata> getSegmentMetadata();
}
