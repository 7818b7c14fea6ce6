package com.melnevo.index.requirements_tracing.tools.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Utility methods for work items of requirements management tools.
 */
public final class WorkItemUtils {

	private WorkItemUtils() {
		// utility class
	}

	/**
	 * Generates an abbreviation for a work item type name from the upper-cased initials of its words, e.g.
	 * "System Requirement" becomes "SR". Words are separated by whitespace, '-' or '_'.
	 */
	public static String generateWorkItemNameAbbreviation(String typeName) {
		return Arrays.stream(typeName.split("[\\s_-]+")).filter(word -> !word.isEmpty())
				.map(word -> word.substring(0, 1).toUpperCase()).collect(Collectors.joining());
	}
}
