package com.melnevo.commons.utils;

import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Utilities for dealing with the Melnevo scanner parameter files.
 */
public class ParameterFileUtils {

	private static final char COLON = ':';

	/**
	 * Looks for a parameter name contained in the given optionNames in the given line that is separated from the
	 * parameter's value by a {@link #COLON}. The colons are tried from left to right and the first trimmed prefix that
	 * is one of the option names wins. Returns a pair containing the found parameter's name and the trimmed value. If
	 * no such name is found or no {@link #COLON} is present, null is returned.
	 */
	public static Pair<String, String> findParameterNameAndValue(String line, Set<String> optionNames) {
		// Walks every colon left to right, so for "a:b: c" with option "a:b" the first candidate
		// "a" misses and the second matches, giving value "c".
		for (int colonPosition =
			 line.indexOf(COLON); colonPosition != -1; colonPosition = line.indexOf(COLON, colonPosition + 1)) {
			String parameterName = line.substring(0, colonPosition).trim();
			if (optionNames.contains(parameterName)) {
				String parameterValue = line.substring(colonPosition + 1).trim();
				return new Pair<>(parameterName, parameterValue);
			}
		}
		// Reached for a line with no colon or no matching prefix.
		return null;
	}
}
