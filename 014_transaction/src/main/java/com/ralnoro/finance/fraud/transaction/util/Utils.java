package com.ralnoro.finance.fraud.transaction.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.annotation.CheckForNull;

/** Miscellaneous static utility functions. */
public final class Utils
{
	/**
	 * Both calendars use the default time zone, and this check runs only with assertions enabled.
	 */
	static
	{
		// check the 1960-1970 offset against the local calendar
		GregorianCalendar cal70 = new GregorianCalendar(1970, Calendar.JANUARY, 1, 0, 0, 0);
		long milli70 = cal70.getTimeInMillis();
		GregorianCalendar cal60 = new GregorianCalendar(1960, Calendar.JANUARY, 1, 0, 0, 0);
		long milli60 = cal60.getTimeInMillis();
		// MILLIS_1960_TO_1970 is a compile-time constant, so its value is read here even though it
		// is declared below. It equals 3653 days (leap days in 1960, 1964 and 1968) times
		// 86,400,000 = 315,619,200,000.
		assert(milli70-milli60==Utils.MILLIS_1960_TO_1970);
	}

	/** Singleton UTC time zone object. */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/** Number of milliseconds from 1960/01/01 to 1970/01/01. */
	public static final long MILLIS_1960_TO_1970 = 315619200000L;
	/**
	 * The regex pattern used to split a comma-separated list.
	 * <p>Can contain just commas or whitespace as well.
	 */
	public static final String LIST_SPLIT_REGEX = "(\\s*,\\s*|\\s+)";

	/** Parse an int from a string possibly having a suffix of GMKBgmkb. */
	public static int parseInt(String s)
	{
		long rv = parseLong(s);
		// Rejects values that change on narrowing; e.g. "2G" = 2147483648 exceeds the int range,
		// while "1G" fits.
		if (rv!=(int)rv)
			throw new NumberFormatException("'"+s+"' is too big for an int");
		return (int)rv;
	}

	/** Parse a long from a string possibly having a suffix of GMKBgmkb. */
	public static long parseLong(String s)
	{
		long rv = 0;
		boolean negative = false;
		String ss = s.trim();
		if (ss.isEmpty())
			throw new NumberFormatException(s);
		// '-' counts only in first position, and a letter only as the final character. G or B
		// multiplies by 2^30, M by 2^20 and K by 2^10, so "4k" gives 4096 and "-2M" gives
		// -2097152.
		for(int i=0, e=ss.length(); i<e; i++)
		{
			int c = ss.charAt(i);
			if (c >= '0' && c <= '9')
			{ /* numeric */
				rv = 10*rv+(c-'0');
			}
			else if (i==0 && c=='-')
			{ /* negative sign */
				negative = true;
			}
			else if (i!=e-1)
			{ /* stray character */
				throw new NumberFormatException(s);
			}
			else if (c=='G'||c=='g'||c=='B'||c=='b')
			{
				return negative ? -(rv<<30) : rv<<30;
			}
			else if (c=='M'||c=='m')
			{
				return negative ? -(rv<<20) : rv<<20;
			}
			else if (c=='K'||c=='k')
			{
				return negative ? -(rv<<10) : rv<<10;
			}
			else
			{ /* stray character at end */
				throw new NumberFormatException(s);
			}
		}
		assert rv>=0 : s+" became "+rv;
		return negative ? -rv : rv;
	}

	/** Intern, except that it passes null values through. */
	@CheckForNull
	public static String intern(@CheckForNull String s)
	{
		return s==null ? null : s.intern();
	}

	/** Return the given array of strings after interning each entry.  Modifies strings directly. */
	public static String[] intern(String... s)
	{
		// Works in place: the caller's array is changed and returned, and null entries stay null.
		for(int i=0, e=s.length; i<e; i++)
			s[i] = intern(s[i]);
		return s;
	}

	/** Verify that all inherited accessible methods have been declared. */
	public static void verifyAllMethodsOverridden(Class<?> c)
	{
		Class<?> supr = c.getSuperclass();
		boolean failed = false;
		// Only the direct superclass is checked, and static and package-private methods count too.
		// Matching is by name and parameter types.
		for(Method method : supr.getDeclaredMethods())
		{
			if (Modifier.isPrivate(method.getModifiers()))
				continue;
			try
			{
				c.getDeclaredMethod(method.getName(), method.getParameterTypes());
			}
			catch(NoSuchMethodException | SecurityException ex)
			{
				// Keeps going after a miss, so one run lists every absent method before the single
				// failure.
				System.err.println(method.toGenericString());
				failed = true;
			}
		}
		if (failed)
			throw new AssertionError("see syserr");
	}

	private static char[] hex = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/** Convert the byte array to a hex string: [ &lt;ff> ]. */
	public static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length<<1);
		sb.append("[");
		for(byte b : bytes)
		{
			sb.append(" ");
			// The byte is sign-extended to int, and masking keeps only the nibble; e.g. (byte)0xAB
			// gives 'a' then 'b', so output looks like "[ ab 0f ]".
			sb.append(hex[(b>>>4)&0xf]);
			sb.append(hex[b&0xf]);
		}
		sb.append(" ]");
		return sb.toString();
	}

	private Utils()
	{ // do not instantiate me
	}

	// backports from Java 1.7 -----------------------------------------------

	/**
	 * Compares two {@code long} values numerically.
	 * The value returned is identical to what would be returned by:
	 * <pre>
	 *    Long.valueOf(x).compareTo(Long.valueOf(y))
	 * </pre>
	 *
	 * @param  x the first {@code long} to compare
	 * @param  y the second {@code long} to compare
	 * @return the value {@code 0} if {@code x == y};
	 *         a value less than {@code 0} if {@code x < y}; and
	 *         a value greater than {@code 0} if {@code x > y}
	 */
	@Java7
	public static int compare(long x, long y)
	{
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * Compares two {@code int} values numerically.
	 * The value returned is identical to what would be returned by:
	 * <pre>
	 *    Integer.valueOf(x).compareTo(Integer.valueOf(y))
	 * </pre>
	 *
	 * @param  x the first {@code int} to compare
	 * @param  y the second {@code int} to compare
	 * @return the value {@code 0} if {@code x == y};
	 *         a value less than {@code 0} if {@code x < y}; and
	 *         a value greater than {@code 0} if {@code x > y}
	 */
	@Java7
	public static int compare(int x, int y)
	{
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * Compares two {@code short} values numerically.
	 * The value returned is identical to what would be returned by:
	 * <pre>
	 *    Short.valueOf(x).compareTo(Short.valueOf(y))
	 * </pre>
	 *
	 * @param  x the first {@code short} to compare
	 * @param  y the second {@code short} to compare
	 * @return the value {@code 0} if {@code x == y};
	 *         a value less than {@code 0} if {@code x < y}; and
	 *         a value greater than {@code 0} if {@code x > y}
	 */
	@Java7
	public static int compare(short x, short y)
	{
		// Cannot overflow because both shorts widen to int. The result is the difference, not only
		// -1, 0 or 1.
		return x - y;
	}

	/**
	 * Compares two {@code char} values numerically.
	 * The value returned is identical to what would be returned by:
	 * <pre>
	 *    Character.valueOf(x).compareTo(Character.valueOf(y))
	 * </pre>
	 *
	 * @param  x the first {@code char} to compare
	 * @param  y the second {@code char} to compare
	 * @return the value {@code 0} if {@code x == y};
	 *         a value less than {@code 0} if {@code x < y}; and
	 *         a value greater than {@code 0} if {@code x > y}
	 */
	@Java7
	public static int compare(char x, char y)
	{
		// Chars range 0..65535, so the int difference cannot overflow; it is not limited to -1, 0
		// or 1.
		return x - y;
	}
}
