/*
 * Writes CompactLines as one JSON string by walking the sorted line numbers and collapsing each
 * run of consecutive numbers into a start-end entry, so that LineRangeDeserializer reads the same
 * lines back.
 */
package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes {@link CompactLines} as a compact string of line ranges, e.g. {@code "1-3,7,9-10"}. Read by
 * {@link LineRangeDeserializer}.
 */
public class LineRangeSerializer extends JsonSerializer<CompactLines> {

	@Override
	public void serialize(CompactLines lines, JsonGenerator generator, SerializerProvider provider)
			throws IOException {
		generator.writeString(toRangeString(lines));
	}

	/** Returns the range string of the lines. */
	public static String toRangeString(CompactLines lines) {
		StringBuilder builder = new StringBuilder();
		List<Integer> sorted = lines.asSortedList();
		int index = 0;
		while (index < sorted.size()) {
			int start = sorted.get(index);
			int end = start;
			// Extends the run while the next number is exactly one more, so [1,2,3,7] gives 1-3
			// and then 7, written as "1-3,7". No lines give an empty string.
			while (index + 1 < sorted.size() && sorted.get(index + 1) == end + 1) {
				end = sorted.get(++index);
			}
			if (!builder.isEmpty()) {
				builder.append(',');
			}
			builder.append(start);
			if (end > start) {
				builder.append('-').append(end);
			}
			index++;
		}
		return builder.toString();
	}
}
