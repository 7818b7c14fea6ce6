package com.melnevo.service.resource.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces identifiers by masks that hide their names: each distinct identifier gets its own mask (e.g.
 * {@code "Aid0"}, {@code "Bid1"}), and the same identifier always gets the same mask from one anonymizer.
 */
public class IdentifierAnonymizer {

	/** The number of letters used for the letter part of the masks. */
	private static final int LETTER_RANGE = 25;

	/** The masks by their identifiers. */
	private final Map<String, String> masksByIdentifier = new HashMap<>();

	/** Returns the mask of the identifier. */
	public String anonymize(String identifier) {
		return masksByIdentifier.computeIfAbsent(identifier,
				key -> letters(masksByIdentifier.size()) + "id" + masksByIdentifier.size());
	}

	/** Returns a sequence of upper case letters that is distinct for each non-negative index. */
	private static String letters(int index) {
		if (index == 0) {
			return "A";
		}
		StringBuilder letters = new StringBuilder();
		for (int rest = index; rest > 0; rest /= LETTER_RANGE) {
			letters.append((char) ('A' + rest % LETTER_RANGE));
		}
		return letters.toString();
	}
}
