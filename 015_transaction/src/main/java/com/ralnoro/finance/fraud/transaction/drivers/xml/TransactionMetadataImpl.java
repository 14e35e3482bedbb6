/*
 * Reads transaction type definitions from a DOM document. loadFromXML finds every
 * FCM_TRANSACTION_TYPE element at any depth and builds one instance per match. The constructor
 * scans that element's direct children for the acronym and description, and equality and hashing
 * depend on the acronym alone.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransactionMetadataImpl {
	public static final String 		TAGNAME_ELEMENT				= "FCM_TRANSACTION_TYPE";
	public static final String 		TAGNAME_TRANSACTION_ACRONYM	= "transaction_acronym";
	public static final String 		TAGNAME_DESCRIPTION			= "description";

	private final static XPathFactory xpf				= XPathFactory.newInstance();
	private final static XPath 			xpath				= xpf.newXPath();
	private String transactionAcronym;
	private String description;

	public static List<TransactionMetadataImpl> loadFromXML(Document doc) {
		List<TransactionMetadataImpl> list = new ArrayList<TransactionMetadataImpl>();
		try {
			String expression = String.format("//%s", TAGNAME_ELEMENT);
			// Matches come back in document order, so the list follows the order of the XML.
			NodeList nodes = (NodeList)xpath.evaluate(expression, doc, XPathConstants.NODESET);

			int n = nodes.getLength();
			for (int index = 0; index < n; ++index) {
				Element element = (Element)nodes.item(index);
				TransactionMetadataImpl tm = new TransactionMetadataImpl(element);
				list.add(tm);
			}

			return list;
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	/** 
	 * Populate this object with the supplied DOM element.
	 * @param element	The enclosing transaction type element, eg <code>&lt;FCM_TRANSACTION_TYPE&gt;</code>
	 */
	public TransactionMetadataImpl(Element element) {
		Node node = element.getFirstChild();
		
		while (node != null) {
			// Only element nodes (DOM type 1) are read; text and comment nodes between them are
			// skipped.
			if (node.getNodeType() == 1) {
				Element elemChild = (Element)node;
				// A child carrying a missing attribute is ignored, so its property stays null,
				// just as when the tag is absent. Children with any other tag name are ignored
				// too.
				if (!elemChild.hasAttribute("missing")) {
					String tagName = elemChild.getTagName();
					String text = Utilities.getElementText(elemChild);
					if (tagName.equals(TAGNAME_TRANSACTION_ACRONYM)) {
						// The text is kept untrimmed, so surrounding whitespace becomes part of
						// the acronym and affects equals and hashCode.
						transactionAcronym = text;
					} else if (tagName.equals(TAGNAME_DESCRIPTION)) {
						description = text;
					}
				}
			}
			
			node = node.getNextSibling();
		}
	}
	
	public String getDescription() {
		return description;		
	}
	public String getTransactionAcronym() {
		return transactionAcronym;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("transactionAcronym=").append(transactionAcronym);
		sb.append(",description=").append(description);
		
		String result = sb.toString();
		return result;
	}

	/**
	 * Hash and equality use only the acronym, so two types with the same acronym but different
	 * descriptions are equal.
	 */
	@Override
	public int hashCode() {
		return transactionAcronym.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TransactionMetadataImpl) {
			return (transactionAcronym.equals(((TransactionMetadataImpl)o).getTransactionAcronym())); 
		} else {
			return false;
		}
	}
}
