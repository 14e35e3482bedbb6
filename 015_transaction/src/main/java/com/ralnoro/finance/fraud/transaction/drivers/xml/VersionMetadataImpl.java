/*
 * Holds the metadata version read from the first FCM_API_VERSION element in a DOM document. The
 * constructor scans every descendant element, passes date, user and version text to the setters,
 * and leaves any value it does not find null. getVersionVarName derives a "v"-prefixed name from
 * the version string.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Encapsulates information about the version of the FCM metadata.
 *
 */
public class VersionMetadataImpl {
	public static final String 		TAGNAME_ELEMENT			= "FCM_API_VERSION";
	public static final String 		TAGNAME_DATE			= "date";
	public static final String 		TAGNAME_USER			= "user";
	public static final String 		TAGNAME_VERSION			= "version";
	
	private final static XPathFactory xpf				= XPathFactory.newInstance();
	private final static XPath 			xpath				= xpf.newXPath();
	private Date 			date;
	private String 			user;
	private String 			version;
	
	public static VersionMetadataImpl loadFromXML(Document doc) {
		try {
			String expression = String.format("//%s", TAGNAME_ELEMENT);
			// NODE returns the first match in document order, so any later version elements are
			// ignored.
			Element elemVersion = (Element)xpath.evaluate(expression, doc, XPathConstants.NODE);

			return new VersionMetadataImpl(elemVersion);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Populate this object with information from the supplied DOM element.
	 * @param elemVersion The enclosing version element, eg <code>&lt;FCM_API_VERSION&gt;</code>.
	 */
	public VersionMetadataImpl(Element elemVersion) {
		// The "*" pattern collects all descendant elements in document order, not just direct
		// children. A nested date, user or version tag is therefore picked up as well, and a later
		// one overwrites an earlier one.
		NodeList nodes = elemVersion.getElementsByTagName("*");
		
		int n = nodes.getLength();
		for (int index = 0; index < n; ++index) {
			Element elemChild = (Element)nodes.item(index);
			String tagName = elemChild.getTagName();
			String text = Utilities.getElementText(elemChild);
			
			if (tagName.equals(TAGNAME_DATE)) {
				setDate(text);
			} else if (tagName.equals(TAGNAME_USER)) {
				setUser(text);
			} else if (tagName.equals(TAGNAME_VERSION)) {
				setVersion(text);
			}
		}
	}
	
	private void setDate(String text) {
		try {
			// DateFormat.parse(String) may stop before the end of the text, so trailing characters
			// after a valid year-month-day are not rejected. A parse failure becomes an unchecked
			// exception that quotes the raw text.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new RuntimeException("Invalid date: [" + text + "]"); 
		}
	}
	
	private void setUser(String text) {
		user = text;
	}
	
	private void setVersion(String text) {
		version = text;
	}
	public Date getDate() {
		return date;
	}
	public String getUser() {
		return user;
	}
	public String getVersion() {
		return version;
	}
	
	public String getVersionVarName() {
		// Dots are removed, surrounding whitespace is trimmed and "v" is prefixed, e.g. version
		// "1.2.3" gives "v123".
		return "v" + version.replace(".", "").trim();
	}
}
