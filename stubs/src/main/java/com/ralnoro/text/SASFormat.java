/*
 * Stand-in for the maker's SAS format library (com.ralnoro.text), which cannot be had here.
 * It knows the one format the message library asks for, Ew.d: a number in scientific notation,
 * right-aligned in w characters.
 */
package com.ralnoro.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SASFormat {
	private static final Pattern E_FORMAT = Pattern.compile("E(\\d+)\\.(\\d*)");

	private final int w;
	private final int d;

	private SASFormat(int w, int d) {
		this.w = w;
		this.d = d;
	}

	/**
	 * @param spec a format name such as "E12.4"
	 * @throws IllegalArgumentException for any other format
	 */
	public static SASFormat getInstance(String spec) {
		Matcher m = E_FORMAT.matcher(spec);
		if (!m.matches()) throw new IllegalArgumentException("unsupported format: " + spec);
		return new SASFormat(Integer.parseInt(m.group(1)), m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2)));
	}

	/**
	 * The value in w characters, with d decimals when given and they fit, else as many as fit.
	 * A missing value (NaN) is a lone '.'; a value that cannot fit is w asterisks.
	 */
	public String format(double value) {
		if (Double.isNaN(value)) return pad(".");
		for (int p = d > 0 ? d : w - 7; p >= 0; p--) {
			String s = String.format(Locale.ROOT, "%." + p + "E", value);
			if (s.length() <= w) return pad(s);
		}
		return "*".repeat(w);
	}

	private String pad(String s) {
		return " ".repeat(w - s.length()) + s;
	}
}
