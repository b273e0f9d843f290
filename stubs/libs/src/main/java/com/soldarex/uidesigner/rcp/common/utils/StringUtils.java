/*
 * Stand-in for the maker's com.soldarex.uidesigner.rcp.common.utils.StringUtils, written from its
 * callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.rcp.common.utils;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Capitalises the first letter of every space-separated word ("not calibrated" gives "Not
	 * Calibrated"); the other letters are kept.
	 */
	public static String toTitle(String text) {
		StringBuilder result = new StringBuilder(text.length());
		boolean wordStart = true;
		for (char c : text.toCharArray()) {
			result.append(wordStart ? Character.toUpperCase(c) : c);
			wordStart = Character.isWhitespace(c);
		}
		return result.toString();
	}
}
