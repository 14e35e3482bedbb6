package com.ralnoro.finance.fraud.transaction.util;

public class Missing {
	public static final long longValue =  - 2199023255552L;  // 0xfffffe0000000000; as a double this is a negative NaN
	/**
	 * This is a NaN, so == comparison is always false. Compare with Double.doubleToRawLongBits(x)
	 * == longValue instead.
	 */
	public static final double doubleValue = Double.longBitsToDouble(longValue);

	/**
	 * Determine if a number is stored in "missing" format.
	 * 
	 * @param text
	 *            to include in search
	 * @return true if value is missing.
	 * 
	 * 
	 */
	public static boolean isMissing( final java.lang.CharSequence text ) {
		// Text made only of spaces with at most one '.' counts as missing, such as "." or " . ".
		// Empty text also counts as missing. A second '.' or any other character means not
		// missing.
		final int e = text.length();
		for ( int i = 0; i < e; i++ ) {
			switch ( text.charAt(i) ) { // + is 43, - is 45, . is 46
			case '.':
				while ( ++i < e )
					if ( text.charAt(i) != ' ' )
						return false;
				break;
			case ' ':
				// do nothing - leading or interposed whitespace is tolerated
				break;
			default:
				return false;
			}
		}
		return true;
	}

}
