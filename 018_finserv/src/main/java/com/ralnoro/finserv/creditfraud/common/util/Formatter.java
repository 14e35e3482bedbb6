/*
 * Formats phone numbers, nine-digit identifiers and arbitrary masks by slicing the input text by
 * position, with no validation of its characters. A null input throws NullPointerException in each
 * method.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Formatter {

  private final Log log = LogFactory.getLog(Formatter.class);

  private DAO _dao;

  public void init() {
  }

  public void setDAO(DAO dao) {
    _dao = dao;
  }

  /**
   * Ten or more characters: "5551234567" becomes "555-123-4567"; characters past the sixth all
   * land in the last group, and shorter input returns an empty string.
   */
  public String formatPhone(String unformatted) {
    StringBuffer sb = new StringBuffer(11);
    if (unformatted.length() >= 10) {
        sb.append(unformatted.substring(0, 3)).append("-").append(unformatted.substring(3, 6)).append("-").append(unformatted.substring(6));
    }
    return sb.toString();
  }

  /**
   * Nine or more characters become 3-2-4 groups, "123456789" giving "123-45-6789", and characters
   * past the ninth are dropped; shorter input comes back unchanged.
   */
  public String formatSSN(String unformatted) {
    if (unformatted.length() > 8) {
        StringBuffer sb = new StringBuffer(11);
        sb.append(unformatted.substring(0, 3)).append("-").append(unformatted.substring(3, 5)).append("-").append(unformatted.substring(5, 9));
        return sb.toString();
    } else {
        return unformatted;
    }
  }

  /**
   * Each '0' in the pattern takes the next character of text and other characters are copied: text
   * "12345" with pattern "(00) 000" gives "(12) 345". Too few characters throws
   * StringIndexOutOfBoundsException, and extra ones are ignored.
   */
  public String applyPattern(String text, String pattern) {
    StringBuffer buffer = new StringBuffer(32);
    int tIdx = 0;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '0')
        buffer.append(text.charAt(tIdx++));
      else
        buffer.append(c);
    }
    return buffer.toString();
  }

}
