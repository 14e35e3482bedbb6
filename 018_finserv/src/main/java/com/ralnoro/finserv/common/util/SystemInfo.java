package com.ralnoro.finserv.common.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System information.
 */
public class SystemInfo {
    /**
     * getInfo refills these on every call to getSystemInfo or getSystemInfoAsHTML, and the same
     * call reads them right after. They hold the formatting tags of the last call.
     */
    private static ArrayList jvminfo;
    private static ArrayList osinfo;
    private static ArrayList envinfo;
    private static ArrayList userinfo;

    /**
     * The platform line separator, used by both the text and the HTML output.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * This is a private constructor, it is never to be instantiated directly.
     */
    private SystemInfo() {
    }

    /**
     * Gather information about our system. first group : JVM info second group : OS info third group
     * : Running environment forth group : User info
     */
    private static final void getInfo(String startFormatTag, String endFormatTag) {
        // first catagory : JVM information
        jvminfo = new ArrayList();
        // Each resource key is the system property name itself, and its value is formatted with
        // the tags around it.
        jvminfo.add(getValue("java.version", startFormatTag, endFormatTag));
        jvminfo.add(getValue("java.vendor", startFormatTag, endFormatTag));
        jvminfo.add(getValue("java.vm.version", startFormatTag, endFormatTag));
        jvminfo.add(getValue("java.vm.vendor", startFormatTag, endFormatTag));
        jvminfo.add(getValue("java.vm.name", startFormatTag, endFormatTag));

        // second catagory : OS information
        osinfo = new ArrayList();
        osinfo.add(getValue("os.name", startFormatTag, endFormatTag));
        osinfo.add(getValue("os.arch", startFormatTag, endFormatTag));
        osinfo.add(getValue("os.version", startFormatTag, endFormatTag));

        // third catagory : Running environment
        envinfo = new ArrayList();
        envinfo.add(getValue("java.home", startFormatTag, endFormatTag));
        envinfo.add(getValue("java.class.path", startFormatTag, endFormatTag));
        envinfo.add(getValue("user.dir", startFormatTag, endFormatTag));

        // forth category : User info
        userinfo = new ArrayList();
        userinfo.add(getValue("user.name", startFormatTag, endFormatTag));
        userinfo.add(getValue("user.home", startFormatTag, endFormatTag));
    }

    /**
     * Gather information about our system and format it as plain text.
     *
     * @param customInfo a place to add custom info.
     * @return a String of formatted info;
     */
    public final static synchronized String getSystemInfo(String customInfo) {
        // gather system information
        getInfo("", "");

        // create buffer to format information
        StringBuffer buf = new StringBuffer();

        // getInfo ran with empty tags, so the text form has no markup around values. customInfo is
        // written first as given; a null shows as null.
        buf.append(customInfo);
        buf.append(NEWLINE);
        // Group headings come from the resources under the keys jvm, os, env and user.
        buf.append(ResourceFactory.getString(SystemInfo.class, "jvm"));
        buf.append(NEWLINE);
        buf.append(getGroupInfo(jvminfo));
        buf.append(NEWLINE);
        buf.append(ResourceFactory.getString(SystemInfo.class, "os"));
        buf.append(NEWLINE);
        buf.append(getGroupInfo(osinfo));
        buf.append(NEWLINE);
        buf.append(ResourceFactory.getString(SystemInfo.class, "env"));
        buf.append(NEWLINE);
        buf.append(getGroupInfo(envinfo));
        buf.append(NEWLINE);
        buf.append(ResourceFactory.getString(SystemInfo.class, "user"));
        buf.append(NEWLINE);
        buf.append(getGroupInfo(userinfo));
        buf.append(NEWLINE);

        return buf.toString();
    }

    /**
     * Gather information about our system and format it as HTML.
     *
     * @param customInfo place to add custom info.
     * @return a String of formatted info;
     */
    public final static synchronized String getSystemInfoAsHTML(String customInfo) {
        // gather system information
        getInfo("<i>", "</i>");

        // create buffer to format information
        StringBuffer buf = new StringBuffer("<body>");

        buf.append("<font face=\"Dialog\" size=\"3\">");

        buf.append(NEWLINE);

        buf.append(customInfo);

        buf.append(NEWLINE);
        buf.append("<p><b>");
        buf.append(ResourceFactory.getString(SystemInfo.class, "jvm"));
        buf.append("<br></b>");
        buf.append(NEWLINE);
        buf.append(getGroupInfoFormatted(jvminfo));

        buf.append(NEWLINE);
        buf.append("<p><b>");
        buf.append(ResourceFactory.getString(SystemInfo.class, "os"));
        buf.append("<br></b>");
        buf.append(NEWLINE);
        buf.append(getGroupInfoFormatted(osinfo));

        buf.append(NEWLINE);
        buf.append("<p><b>");
        buf.append(ResourceFactory.getString(SystemInfo.class, "env"));
        buf.append("<br></b>");
        buf.append(NEWLINE);
        buf.append(getGroupInfoFormatted(envinfo));

        buf.append(NEWLINE);
        buf.append("<p><b>");
        buf.append(ResourceFactory.getString(SystemInfo.class, "user"));
        buf.append("<br></b>");
        buf.append(NEWLINE);
        buf.append(getGroupInfoFormatted(userinfo));

        buf.append(NEWLINE);
        buf.append("</body>");

        return buf.toString();
    }

    /**
     * Format group of strings for display.
     *
     * @param values a group of strings.
     * @return a formatted string
     */
    private static final String getGroupInfo(ArrayList values) {
        StringBuffer buf = new StringBuffer();

        int size = values.size();

        for (int i = 0; i < size; i++) {
            // Text form: one tab-indented value per line.
            buf.append('\t');
            buf.append((String) values.get(i));
            buf.append(NEWLINE);
        }

        return buf.toString();
    }


    /**
     * Format group of strings for display.
     *
     * @param values a group of strings.
     * @return a formatted string
     */
    private static final String getGroupInfoFormatted(ArrayList values) {
        StringBuffer buf = new StringBuffer();
        int size = values.size();

        for (int i = 0; i < size; i++) {
            // HTML form: each value ends with a br tag plus a line separator to keep the source
            // readable.
            buf.append((String) values.get(i));
            buf.append("<br>");
            buf.append(NEWLINE);
        }

        return buf.toString();
    }

    /**
     * Format system values for display.
     */
    private static final String getValue(String resource, String startFormatTag, String endFormatTag) {
        // A missing property gives a null value, which is passed on to the formatter as is.
        return getValue(resource, System.getProperty(resource),
                startFormatTag, endFormatTag);
    }

    /**
     * Format system values for display.
     */
    private static final String getValue(String resource, String value, String startFormatTag, String endFormatTag) {
        // Arguments are passed in the order start tag, value, end tag, as indexes 0, 1 and 2.
        return ResourceFactory.getFormattedString(SystemInfo.class, resource,
                new Object[]{startFormatTag, value, endFormatTag});
    }

    /**
     * Print out a string containing system information.
     */
    public static void main(String[] args) {

        // Logs the plain-text form with no custom info.
        Logger.getGlobal().log(Level.INFO, getSystemInfo(""));
    }
}
