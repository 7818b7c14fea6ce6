/*
 * Reads CompactLines in Jackson 2 databind from either a JSON array of line numbers or a text of
 * comma-separated entries, each a single number or two numbers joined by a dash. A malformed
 * number is passed to the context's weird-string handling rather than escaping as a
 * NumberFormatException.
 */
package org.solmerio.engine.commons.util;

import java.io.IOException;

import org.solmerio.lib.commons.collections.CompactLines;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Reads {@link CompactLines} from a string of line ranges as written by {@link LineRangeSerializer}, e.g.
 * {@code "1-3,7,9-10"}; an array of line numbers is accepted as well.
 */
public class LineRangeDeserializer extends JsonDeserializer<CompactLines> {

	@Override
	public CompactLines deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		if (parser.currentToken() == JsonToken.START_ARRAY) {
			CompactLines lines = new CompactLines();
			// Each nextToken moves to the next element until the closing bracket, and a
			// non-numeric element makes getIntValue fail.
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				lines.add(parser.getIntValue());
			}
			return lines;
		}
		try {
			// A JSON null gives the empty default, which splits into one blank entry, so the
			// result is an empty CompactLines.
			return parseRangeString(parser.getValueAsString(""));
		} catch (NumberFormatException e) {
			return (CompactLines) context.handleWeirdStringValue(CompactLines.class, parser.getText(),
					"Invalid line ranges: %s", e.getMessage());
		}
	}

	/** Parses a range string like {@code "1-3,7"}. */
	public static CompactLines parseRangeString(String ranges) {
		CompactLines lines = new CompactLines();
		for (String range : ranges.split(",")) {
			String trimmed = range.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			int dash = trimmed.indexOf('-');
			if (dash < 0) {
				lines.add(Integer.parseInt(trimmed));
			} else {
				lines.addRange(Integer.parseInt(trimmed.substring(0, dash).trim()),
						Integer.parseInt(trimmed.substring(dash + 1).trim()));
			}
		}
		return lines;
	}
}
