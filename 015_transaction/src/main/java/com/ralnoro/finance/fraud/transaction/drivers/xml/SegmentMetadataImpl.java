/*
 * Reads segment definitions from a DOM document into metadata objects. loadFromXML finds every
 * FCM_SEGMENT_DEFINITION element at any depth and builds one instance per match, in document
 * order. The constructor walks that element's direct children, copying known tags into fields and,
 * in the same pass, recording usage tags in usageDefs. After the walk it zero-pads the id/version.
 * Fields are attached later through addField, and equality and hashing rest on the acronym alone.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SegmentMetadataImpl implements SegmentMetadata {
	public static final String 		TAGNAME_ELEMENT		= "FCM_SEGMENT_DEFINITION";
	public static final String 		TAGNAME_ID_VERSION	= "segment_id_version";
	public static final String 		TAGNAME_ACRONYM		= "segment_acronym";
	public static final String 		TAGNAME_DESC		= "segment_desc";
	public static final String 		TAGNAME_LENGTH		= "segment_length";
	public static final String 		TAGNAME_SORT_ORDER	= "segment_sort_order";
	public static final String 		TAGNAME_OSE_USAGE	= "OseUsage";
	public static final String 		TAGNAME_AGE_USAGE	= "AgeUsage";
	public static final String		SEGMENT_REPEATS		= "segment_repeats";
	/**
	 * An acronym that matches this whole pattern marks the segment as variable length: a V, Z or L
	 * followed by two digits, or exactly CQV.
	 */
	public static final String		varWidthSegmentPatternString = "([VZL]\\d\\d)|(CQV)";

	/**
	 * Usage tags that may appear as child elements. name() is compared against the XML tag, while
	 * javaName is the name looked up in SegmentUsage when the usage map is built.
	 */
	public enum UsageDefsTags {
		USC,
		OseUsage("OSE_RULES"),
		OnDemandReturn("ON_DEMAND_RETURN"),
		OBDExit("OBD_EXIT"),
		AGS,
		AgeUsage("AGE_RULES"),
		SOR,
		RHETL,
		RHDB,
		CONSORTIUM,
		Tagging("TAGGING"),
		Summarization("SUMMARIZATION");
		
		public String javaName;
		UsageDefsTags() {
			this.javaName = name();
		}
		
		UsageDefsTags(String jname) {
			this.javaName = jname;
		}
	};
	
	private final static XPathFactory	xpf		= XPathFactory.newInstance();
	private final static XPath 			xpath	= xpf.newXPath();
	private final Pattern				varWidthSegmentPattern = Pattern.compile(varWidthSegmentPatternString);
	/**
	 * Keyed by the usage tag name, which is the key getUsage expects. A tag absent from the XML
	 * leaves no entry, so getUsage returns null for it.
	 */
	private final HashMap<String, UsageDefinition>		usageDefs = new HashMap<String, UsageDefinition>(10);
	private String idVersion;
	private String acronym;
	private String description;
	private int length;
	private boolean variableLength;
	private int sortOrder;
	/**
	 * Starts empty and is filled through addField after construction.
	 */
	protected List<FieldMetadata> fields = new ArrayList<FieldMetadata>(20);
	/**
	 * Stays 0 when the segment_repeats element is absent or its text is empty.
	 */
	private int repeatedSegments = 0;
	
	public static final List<SegmentMetadataImpl> loadFromXML(Document doc) {
		ArrayList<SegmentMetadataImpl> list = new ArrayList<SegmentMetadataImpl>();
		try {
			String expression = String.format("//%s", TAGNAME_ELEMENT);
			// The // prefix matches the element at any depth, not only under the root.
			NodeList nodeList = (NodeList)xpath.evaluate(expression, doc, XPathConstants.NODESET);

			int n = nodeList.getLength();
			for (int index = 0; index < n; ++index) {
				Element elemSegDef = (Element)nodeList.item(index);
				SegmentMetadataImpl sm = new SegmentMetadataImpl(elemSegDef);
				list.add(sm);
			}
			
			return list;
		} catch (XPathExpressionException e) {
			// The checked XPath exception is wrapped in an unchecked one, so callers need not
			// declare it.
			throw new RuntimeException(e);
		}
	}
	
	/** 
	 * Populate this object with the supplied DOM element.
	 * @param element	The enclosing segment element, eg <code>&lt;FCM_SEGMENT_DEFINITION&gt;</code>
	 */
	public SegmentMetadataImpl(Element element) {
		Node node = element.getFirstChild();
		
		while (node != null) {
			// Type 1 is the DOM element node type, so text and comment nodes between elements are
			// skipped.
			if (node.getNodeType() == 1) {
				Element elemChild = (Element)node;
				String text = Utilities.getElementText(elemChild);
				String tagName = elemChild.getTagName();
				
				if (tagName.equals(TAGNAME_ID_VERSION)) {
					idVersion = text.trim();
				} else if (tagName.equals(TAGNAME_ACRONYM)) {
					acronym = text;
					// matches() requires the whole acronym to fit the pattern, so "V01X" stays
					// fixed length.
					if (varWidthSegmentPattern.matcher(acronym).matches()) variableLength = true;
				} else if (tagName.equals(TAGNAME_DESC)) {
					description = text;
				} else if (tagName.equals(TAGNAME_LENGTH)) {
					// Length and sort order are not trimmed, so padded or non-numeric text makes
					// Integer.parseInt throw NumberFormatException.
					length = Integer.parseInt(text);
				} else if (tagName.equals(TAGNAME_SORT_ORDER)) {
					sortOrder = Integer.parseInt(text);
				} else if (tagName.equals(SEGMENT_REPEATS) && !text.isEmpty()) {
					repeatedSegments = Integer.parseInt(text);
				}

				// Runs for every child element, including those already handled above, so one tag
				// could fill both a field and a usage entry.
				parseForUsage(elemChild);
			}
			
			node = node.getNextSibling();
		}
		
		// left-pad the id/version with zeros to 8 characters
		int len = idVersion.length();
		// Shorter values get leading zeros, e.g. "123" becomes "00000123". Values longer than 8
		// characters pass through unchanged, because the loop then appends nothing.
		if (len != 8) {
			StringBuilder sb = new StringBuilder(8);
			for (int i = len; i < 8; i++) sb.append('0');
			sb.append(idVersion);
			idVersion = sb.toString();
		}
	}
	
	private void parseForUsage(Element node) {
		String tagName = node.getTagName();
		
		for (UsageDefsTags tag : UsageDefsTags.values()) {
			String name = tag.name();
			// On a match, MISSING is stored when the element carries a missing attribute, whatever
			// its text. Otherwise the trimmed text is converted with UsageDefinition.valueOf. A
			// repeated tag overwrites the earlier entry.
			if (tagName.equals(name)) {
				// found it
				if (node.hasAttribute("missing")) {
					// set to the missing value
					usageDefs.put(name, UsageDefinition.MISSING);
				} else {
					// get the value from the text
					usageDefs.put(name, UsageDefinition.valueOf(Utilities.getElementText(node).trim()));
				}
			}
		}
	}
	
	public String getIDVersion() {
		return idVersion;
	}
	
	public String getAcronym() {
		return acronym;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public UsageDefinition getUsage(String type) {
		return usageDefs.get(type);
	}

	public boolean isVariableLength() {
		return variableLength;
	}
	
	public int getRepeatedSegments() {
		return repeatedSegments;
	}
	
	/**
	 * Only the scalar properties are printed; fields, usages, repeats and the variable-length flag
	 * are left out.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("idVersion=").append(getIDVersion());
		sb.append(",acronym=").append(Utilities.quote(getAcronym()));
		sb.append(",description=").append(Utilities.quote(getDescription()));
		sb.append(",length=").append(getLength());
		sb.append(",sortOrder=").append(getSortOrder());

		String output = sb.toString();
		return output;
	}
	
	/**
	 * Returns the list held by this object, so callers see fields added later through addField.
	 */
	public List<FieldMetadata> getFields() {
		return fields;
	}

	void addField(FieldMetadata field) {
		fields.add(field);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the acronym, so two definitions with the same acronym but
		// different id/version count as equal.
		return acronym.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SegmentMetadataImpl) {
			return (acronym.equals(((SegmentMetadataImpl)o).getAcronym())); 
		} else {
			return false;
		}
	}
}
