package org.solmerio.lib.commons.string;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings so that runs of digits are compared by their numeric value, e.g. "v2" before "v10".
 * Other characters are compared ignoring case, then case-sensitively.
 */
public final class NumbersAwareStringComparator implements Comparator<String>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	private NumbersAwareStringComparator() {
		// use the instance
	}

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char c1 = first.charAt(i);
			char c2 = second.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(first, i);
				int end2 = digitsEnd(second, j);
				int result = compareNumbers(first.substring(i, end1), second.substring(j, end2));
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				int result = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		int result = Integer.compare(first.length() - i, second.length() - j);
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}

	private static int digitsEnd(String string, int start) {
		int end = start;
		while (end < string.length() && Character.isDigit(string.charAt(end))) {
			end++;
		}
		return end;
	}

	/** Compares digit strings by value, without limits on their length. */
	private static int compareNumbers(String digits1, String digits2) {
		String stripped1 = digits1.replaceFirst("^0+(?=.)", "");
		String stripped2 = digits2.replaceFirst("^0+(?=.)", "");
		if (stripped1.length() != stripped2.length()) {
			return Integer.compare(stripped1.length(), stripped2.length());
		}
		int result = stripped1.compareTo(stripped2);
		if (result != 0) {
			return result;
		}
		return Integer.compare(digits1.length(), digits2.length());
	}
}
