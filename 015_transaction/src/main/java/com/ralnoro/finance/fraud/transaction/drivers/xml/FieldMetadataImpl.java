/*
 * Reads field definitions out of a DOM document and serves them through the FieldMetadata
 * accessors. loadFromXML finds every FCM_FIELD_DEFINITION element and hands each to the
 * constructor, which copies the text of known child elements into fields that the plain getters
 * then return. Three derived values, the Java field name, Java data type and C data type, are
 * computed on first request through JavaName and DataTypeUtils and then cached. isEnum builds on
 * the cached Java data type. Equality and hashing use the field name alone.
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

/**
 * The implementation of the FieldMetadata type.
 * <p>
 * This reads the field definition elements of a DOM document into the values
 * returned by the accessors.
 *
 */
public class FieldMetadataImpl implements FieldMetadata {

    public static final String TAGNAME_ELEMENT = "FCM_FIELD_DEFINITION";
    public static final String TAGNAME_NAME = "field_name";
    public static final String TAGNAME_LENGTH = "field_length";
    public static final String TAGNAME_STARTING_POS = "field_starting_pos";
    public static final String TAGNAME_DESCRIPTION = "field_desc";
    public static final String TAGNAME_VARIABLE_TYPE = "variable_type";
    public static final String TAGNAME_SAS_FORMAT = "sas_format";
    public static final String TAGNAME_SAS_INFORMAT = "sas_informat";
    public static final String TAGNAME_DBMS_VARIABLE_TYPE = "dbms_variable_type";
    public static final String TAGNAME_SEGMENT_ID = "segment_sort_order";
    public static final String TAGNAME_FOR_BIT_DATA = "for_bit_data";

    /**
     * One XPath instance, created when the class loads, is shared by every loadFromXML call.
     */
    private static final XPathFactory xpf = XPathFactory.newInstance();
    private static final XPath xpath = xpf.newXPath();

    private String name;
    private String javaFieldName;
    private int length, offset;
    private String description;
    private String variableType;
    private String dbmsVariableType;
    private String format;  // TODO:  Should possibly be different types: character, numeric.
    private String informat;  // TODO:  Should possibly be different types: character, numeric.
    private int segmentID;
    private boolean forBitData;
    private String javaDataType;
    private String cDataType;
    /**
     * Null until isEnum first runs; a Boolean rather than a boolean so that "not yet computed"
     * differs from false.
     */
    private Boolean isEnum = null;

    /**
     * Returns one instance per FCM_FIELD_DEFINITION element, in document order, and an empty list
     * when the document has none. An XPathExpressionException surfaces as an unchecked
     * RuntimeException wrapping it.
     */
    public static final List<FieldMetadataImpl> loadFromXML(Document doc) {
        List<FieldMetadataImpl> list = new ArrayList<FieldMetadataImpl>();

        try {
            // The leading // matches the element at any depth, not only directly under the root.
            String expression = String.format("//%s", TAGNAME_ELEMENT);
            NodeList nodeList =
                    (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
            int n = nodeList.getLength();
            for (int index = 0; index < n; index++)
                list.add(new FieldMetadataImpl((Element) nodeList.item(index)));
            return list;
        }
        catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only direct child elements are read; text, comments and unknown tags are passed over. A tag
     * that appears twice leaves the later value. A tag that never appears, or is skipped, leaves
     * its field at the Java default: null, 0 or false. for_bit_data is true only for the exact
     * text 1, so 0, true or Y all give false.
     */
    public FieldMetadataImpl(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                // A child carrying a missing attribute, whatever its value, is ignored, so its
                // field keeps the default.
                if (elem.hasAttribute("missing"))
                    continue;
                String text = Utilities.getElementText(elem);
                String tagName = elem.getTagName();
                // Length, starting position and segment sort order go through Integer.parseInt, so
                // non-numeric or blank text throws NumberFormatException and aborts the whole
                // load.
                if (tagName.equals(TAGNAME_NAME))
                    name = text;
                else if (tagName.equals(TAGNAME_LENGTH))
                    length = Integer.parseInt(text);
                else if (tagName.equals(TAGNAME_STARTING_POS))
                    offset = Integer.parseInt(text);
                else if (tagName.equals(TAGNAME_DESCRIPTION))
                    description = text;
                else if (tagName.equals(TAGNAME_VARIABLE_TYPE))
                    variableType = text;
                else if (tagName.equals(TAGNAME_SAS_FORMAT)) {
                    format = text;
                    // A format that starts with a digit gets an F prefix, e.g. 8.2 becomes F8.2,
                    // so it carries an explicit name; empty text is left as it is.
                    if (format != null && format.length() > 0) {
                        char c = format.charAt(0);
                        if (Character.isDigit(c))
                            format = "F" + format;
                    }
                }
                else if (tagName.equals(TAGNAME_SAS_INFORMAT)) {
                    // Same digit rule as the format: 10. becomes F10.
                    informat = text;
                    if (informat != null && informat.length() > 0) {
                        char c = informat.charAt(0);
                        if (Character.isDigit(c))
                            informat = "F" + informat;
                    }
                }
                else if (tagName.equals(TAGNAME_DBMS_VARIABLE_TYPE))
                    dbmsVariableType = text;
                else if (tagName.equals(TAGNAME_SEGMENT_ID))
                    segmentID = Integer.parseInt(text);
                else if (tagName.equals(TAGNAME_FOR_BIT_DATA))
                    forBitData = text.equals("1");
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Computed from the name by JavaName.toFieldName on the first call and cached. That call
     * throws for a null or blank name, or for one that does not split into at least two
     * underscore-separated tokens.
     */
    @Override
    public String getJavaFieldName() {
        if (javaFieldName == null)
            javaFieldName = JavaName.toFieldName(getName());
        return javaFieldName;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getVariableType() {
        return variableType;
    }

    @Override
    public String getDBMSVariableType() {
        return dbmsVariableType;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public String getInformat() {
        return informat;
    }

    @Override
    public int getSegmentID() {
        return segmentID;
    }

    @Override
    public boolean isForBitData() {
        return forBitData;
    }

    @Override
    public String getJavaDataType() {
        // Lazily derived and cached; if DataTypeUtils returns null, the lookup runs again on the
        // next call.
        if (javaDataType == null)
            javaDataType = DataTypeUtils.getJavaDataType(getName(), getVariableType(), getDBMSVariableType(), getFormat(), isForBitData());
        return javaDataType;
    }

    @Override
    public String getCDataType() {
        // Same caching as getJavaDataType, applied to the C type.
        if (cDataType == null)
            cDataType = DataTypeUtils.getCDataType(getName(), getVariableType(), getDBMSVariableType(), getFormat(), isForBitData());
        return cDataType;
    }



    @Override
    public boolean isEnum() {
        // True when the Java data type is one of nine fixed type names, e.g. a type of Channel
        // gives true and String gives false. The answer is cached after the first call.
        if (isEnum == null) {
            String type = getJavaDataType();
            isEnum = new Boolean(
                    type.equals("TranType")
                            || type.equals("Customer")
                            || type.equals("Account")
                            || type.equals("Authentication")
                            || type.equals("Channel")
                            || type.equals("Activity")
                            || type.equals("ActivityDetails1")
                            || type.equals("ActivityDetails2")
                            || type.equals("ActivityDetails3")
            );
        }
        return isEnum;
    }

    @Override
    public String toString() {
        // Calls the lazy getters, so printing an instance also fills the caches, and it throws
        // wherever getJavaFieldName would. The C data type is not included.
        StringBuffer sb = new StringBuffer();
        sb.append("name=").append(Utilities.quote(getName()));
        sb.append(",javaFieldName=").append(Utilities.quote(getJavaFieldName()));
        sb.append(",length=").append(getLength());
        sb.append(",offset=").append(getOffset());
        sb.append(",description=").append(Utilities.quote(getDescription()));
        sb.append(",variableType=").append(Utilities.quote(getVariableType()));
        sb.append(",dbmsVariableType=").append(Utilities.quote(getDBMSVariableType()));
        sb.append(",format=").append(Utilities.quote(getFormat()));
        sb.append(",informat=").append(Utilities.quote(getInformat()));
        sb.append(",segmentID=").append(getSegmentID());
        sb.append(",forBitData=").append(isForBitData());
        sb.append(",javaDataType=").append(Utilities.quote(getJavaDataType()));
        sb.append(",isEnum=").append(Utilities.quote(String.valueOf(isEnum())));
        String output = sb.toString();
        return output;
    }

    /**
     * Hash and equality use only the name: two definitions with the same name but different
     * offsets or lengths are equal, and a set keeps just one of them.
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FieldMetadataImpl)
            return getName().equals(((FieldMetadataImpl) o).getName());
        return false;
    }

}
