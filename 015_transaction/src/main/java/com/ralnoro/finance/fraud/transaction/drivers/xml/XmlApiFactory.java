/*
 * Loads a MessageAPI from an XML resource on the classpath. loadMessageAPI normalizes the resource
 * name, and getApi parses the resource into an FCMLibrary, expanding it when its version string is
 * at or past a threshold. constructFromLibrary turns each segment definition into a Segment whose
 * fields carry codecs. constructUsageMap then builds, from the same metadata list, a table listing
 * the segment types for each usage.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import com.ralnoro.finance.fraud.transaction.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.meta.SegmentUsage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class XmlApiFactory extends MessageApiFactory {
	private final static Logger logger = Logger.getLogger(XmlApiFactory.class);
	/**
	 * @param symbol
	 *            name of the API resource to load; ".xml" is appended if missing.
	 * @return A newly loaded MessageAPI
	 */
	public MessageAPI loadMessageAPI(String symbol) {
		// e.g. "api" and "api.xml" both resolve to "api.xml".
		String f = symbol.endsWith(".xml") ? symbol : (symbol + ".xml");
		return getApi(f);
	}

	private static MessageAPI getApi(String filename) {
		// The file must exist in the classpath.
		InputStream is = XmlApiFactory.class.getResourceAsStream("/" + filename);
		// With a leading slash, getResourceAsStream resolves from the classpath root, not from
		// this class's package. A null stream means the resource was not found.
		if (is == null) throw new ConfigurationException("'" + filename + "' not found in classpath");
		
		FCMLibrary lib = new FCMLibraryImpl(is);
		// The version strings are compared lexicographically, character by character, against
		// "04.02.10". A library whose version sorts at or after it is expanded before the API is
		// built.
		if (lib.getVersionMetadata().getVersion().compareTo("04.02.10") >= 0)
			lib = FCMLibraryExpander.expand(lib);
		return constructFromLibrary(lib);
	}

	private static SegmentType[][] constructUsageMap(List<? extends SegmentMetadata> mds) {
		SegmentMetadataImpl.UsageDefsTags[] tags = SegmentMetadataImpl.UsageDefsTags.values();
		@SuppressWarnings("unchecked")
		ArrayList<SegmentType>[] lists = new ArrayList[SegmentUsage.valueCount];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new ArrayList<SegmentType>(SegmentType.SEGMENT_TYPE_COUNT);
		}
		for (SegmentMetadata md : mds) {
			SegmentType type = SegmentType.valueOf(md.getAcronym());
			for (SegmentMetadataImpl.UsageDefsTags tag : tags) {
				SegmentMetadata.UsageDefinition d = md.getUsage(tag.name());
				// A usage that is absent or explicitly MISSING leaves the segment out of that row.
				if (d != null && d != SegmentMetadata.UsageDefinition.MISSING) {
					// javaName, not the XML tag name, selects the SegmentUsage. For example, an
					// OseUsage tag lands in the OSE_RULES row.
					SegmentUsage u = SegmentUsage.valueOf(tag.javaName);
					lists[u.ordinal()].add(type);
				}
			}
		}

		// Row i holds the segments for the SegmentUsage with ordinal i.
		SegmentType[][] rv = new SegmentType[lists.length][];
		for (int i = 0; i < lists.length; i++) {
			rv[i] = lists[i].toArray(new SegmentType[lists[i].size()]);
		}
		return rv;
	}
	
	protected static MessageAPI constructFromLibrary(FCMLibrary lib) {
		ArrayList<Segment> segments = new ArrayList<Segment>(200);
		List<? extends SegmentMetadata> mds = lib.getSegmentMetadata();
		for (SegmentMetadata md : mds) {
			SegmentType type = SegmentType.valueOf(md.getAcronym());
			Field[] fields = new Field[md.getFields().size()];
			int i = 0;
			for (FieldMetadata field : md.getFields()) {
				int offset = field.getOffset();
				// Each field gets one codec for its format and one for its informat, both built at
				// the same offset.
				fields[i++] = new Field(type,
						field.getName(),
						FieldCodecs.get(offset, field.getFormat()),
						FieldCodecs.get(offset, field.getInformat()),
						field.isForBitData());
			}
			// Parsing and reformatting yields an 8-digit zero-padded id, e.g. "123" becomes
			// "00000123". A non-numeric id makes parseInt throw NumberFormatException.
			String id = String.format("%08d", Integer.parseInt(md.getIDVersion()));
			Segment seg = new Segment(id, type, md.getSortOrder(), fields);
			segments.add(seg);
		}
		
		// Built from the same metadata list, so every usage row names segment types that also
		// appear in the segments list.
		SegmentType[][] usage = constructUsageMap(mds);
		MessageAPI rv = new MessageAPI(segments, lib.getVersionMetadata().getVersion(), usage);
		logger.debug("'" + rv + "' loaded");
		return rv;
	}
}
