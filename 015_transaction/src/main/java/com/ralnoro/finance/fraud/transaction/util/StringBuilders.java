package com.ralnoro.finance.fraud.transaction.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.RandomAccess;

/**
 * StringBuilder formatting helpers
 *
 */
public class StringBuilders {

  private static final char[] SPACES = new char[1000];
  static {
    Arrays.fill(SPACES, ' ');
  }

  /**
   * Appends in chunks of at most 1000; zero or negative x appends nothing.
   */
  public static void appendSpaces( final StringBuilder sb, int x ) {
      while ( x > 0 ) {
        final int len = Math.min( SPACES.length, x );
        sb.append( SPACES, 0, len );
        x -= len;
      }
  }
  
  public static final char[] UNDERSCORES = new char[100];
  
  static {
    Arrays.fill(UNDERSCORES, '_');
  }

  public static void appendUnderscores( final StringBuilder sb, int x ) {
      while ( x > 0 ) {
        final int len = Math.min( UNDERSCORES.length, x );
        sb.append( UNDERSCORES, 0, len );
        x -= len;
      }
  }

  public static StringBuilder append( final StringBuilder sb
                                    , final List<?> list
                                    , final String delimiter ) {
      // get(i) is only constant-time on RandomAccess lists; a linked list would make this loop
      // quadratic.
      assert list instanceof RandomAccess;
      for ( int i = 0, sz = list.size() ; i < sz ; i++ ) {
          if ( i > 0 )
              sb.append(delimiter);
          sb.append(list.get(i));
      }
      return sb;
  }

  public static void append( final StringBuilder sb
                           , final Object[] list
                           , final String delimiter ) {
      for ( int i = 0, sz = list.length ; i < sz ; i++ ) {
          if ( i > 0 )
              sb.append(delimiter);
          sb.append(list[i]);
      }
  }

  /**
   * An empty builder, or one made only of ch, ends up empty.
   */
  public static void trimTrailingChar( final StringBuilder sb, final int ch ) {
      int i = sb.length() - 1;
      while ( i >= 0 && sb.charAt(i) == ch )
          i--;
      sb.setLength(i+1);
  }

  /**
   * Appends the properties to the string builder, ordered by key.  Each
   * entry starts with the entry delimiter; keys are padded to a common
   * width with spaces, or with a run of underscores when the gap is wide.
   * 
   * @param sb the string builder to append to
   * @param p the properties to append
   * @param entryDelimiter text written before each entry
   */
  public static void append(final StringBuilder sb, final Properties p, final String entryDelimiter) {
    int maxkeyLength = 0;
    String[] keys = new String[p.stringPropertyNames().size()];
    int k = 0;
    for (final String key : p.stringPropertyNames()) {
      keys[k++] = key;
      if (key.length() > maxkeyLength)
        maxkeyLength = key.length();
    }
    Arrays.sort(keys);
    // Keeps value columns aligned. With a longest key of 10, maxkeyLength becomes 11. A key of
    // length 4 gets a gap of 7, written as space, 5 underscores, space. A key of length 9 gets 2
    // spaces.
    ++maxkeyLength; // This is to always leave at least one space before the value.
    for (final String s : keys) {
      sb.append(entryDelimiter);
      sb.append(s);
      int len = maxkeyLength - s.length();
      if (len > 3) {
        sb.append(" ");
        appendUnderscores(sb, len - 2);
        sb.append(" ");
      } else {
        appendSpaces(sb, len);
      }
      final String val = p.getProperty(s);
      // Multi-line values start on their own line so their first line is not shifted by the key.
      if (val.contains("\n"))
          sb.append("\n");
      sb.append(val);
    }
  }

    public static void trimTrailingWhite( final StringBuilder sb ) {
        int len = sb.length();
        while (len > 0 && sb.charAt(len-1) <= ' ') len--;
        sb.setLength(len);
    }

    /**
     * Appends the entries of the map to the string builder, ordered by key.
     * Each entry starts with the entry delimiter; keys are padded to a common
     * width with spaces, or with a run of underscores when the gap is wide.
     * 
     * @param sb the string builder to append to
     * @param map the entries to append
     * @param entryDelimiter text written before each entry
     *
     * Duplicated with {@link StringBuilders#append(StringBuilder, Properties, String)} because they don't share
     * a common interface.
     */
    public static void append( final StringBuilder sb, final Map<String,?> map
                             , final String entryDelimiter)
    {
        int maxkeyLength = 0;
        final String[] keys = new String[map.size()];
        int k = 0;
        for ( final String key : map.keySet() ) {
            keys[k++] = key;
            if ( key.length() > maxkeyLength )
                maxkeyLength = key.length();
        }
        Arrays.sort(keys);
        ++maxkeyLength; // This is to always leave at least one space before the value.
        for ( final String s : keys ) {
            sb.append(entryDelimiter);
            sb.append(s);
            final int len = maxkeyLength - s.length();
            if ( len > 3 ) {
                sb.append(" ");
                appendUnderscores(sb, len - 2);
                sb.append(" ");
            } else {
                appendSpaces(sb, len);
            }
            // Values must be non-null, since toString() is called on each one.
            final String val = map.get(s).toString();
            if ( val.contains("\n") )
                sb.append("\n");
            sb.append(val);
        }
    }

    public static void append( final StringBuilder sb
                             , final Properties p 
                             , final String keyValDelimiter
                             , final String entryDelimiter)
    {
        final ArrayList<String> keys = new ArrayList<>(p.stringPropertyNames());
        Collections.sort(keys);
        for ( final String s : keys ) {
            sb.append(entryDelimiter);
            sb.append(s).append(keyValDelimiter).append(p.getProperty(s));
        }
    }

    /**
     * Zero or negative count appends nothing.
     */
    public static void append( final StringBuilder sb, final int count, final String s )
    {
        for ( int i = 0 ; i < count ; i++ )
            sb.append(s);
    }

}
