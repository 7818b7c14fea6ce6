package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Decodes the mappings of source maps (Base64 VLQ) and maps positions in generated files back to the original
 * files.
 */
public final class JavaScriptSourceMapUtils {

	private static final String BASE64_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private JavaScriptSourceMapUtils() {
		// utility class
	}

	/**
	 * Decodes the mappings of a source map: per generated line (separated by ";") the segments (separated by ","),
	 * each with absolute positions. Segments that map to no original position are null.
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String mappings) {
		List<List<Base64DecodedSegment>> result = new ArrayList<>();
		int[] state = new int[5];
		for (String line : mappings.split(";", -1)) {
			List<Base64DecodedSegment> segments = new ArrayList<>();
			state[0] = 0;
			for (String segment : line.split(",")) {
				if (segment.isEmpty()) {
					continue;
				}
				List<Integer> values = decodeVlq(segment);
				for (int i = 0; i < values.size() && i < state.length; i++) {
					state[i] += values.get(i);
				}
				segments.add(values.size() < 4 ? null
						: new Base64DecodedSegment(state[0], state[1], state[2], state[3]));
			}
			result.add(segments);
		}
		return result;
	}

	/** Decodes a Base64 VLQ sequence. */
	private static List<Integer> decodeVlq(String segment) {
		List<Integer> values = new ArrayList<>();
		int value = 0;
		int shift = 0;
		for (char character : segment.toCharArray()) {
			int digit = BASE64_DIGITS.indexOf(character);
			if (digit < 0) {
				throw new IllegalArgumentException("Invalid Base64 character in source map: " + character);
			}
			value += (digit & 31) << shift;
			if ((digit & 32) != 0) {
				shift += 5;
				continue;
			}
			values.add((value & 1) == 1 ? -(value >>> 1) : value >>> 1);
			value = 0;
			shift = 0;
		}
		return values;
	}

	/**
	 * Maps the region from start to end in the generated file to the lines of the original file; returns null if
	 * the positions map to no or different original files.
	 */
	public static @Nullable ReverseMappingResult mapToOriginalSourceLineRegion(GeneratedFilePosition start,
			GeneratedFilePosition end, JavaScriptSourceMap sourceMap) {
		Base64DecodedSegment startSegment = findSegment(start, sourceMap);
		Base64DecodedSegment endSegment = findSegment(end, sourceMap);
		if (startSegment == null || endSegment == null
				|| startSegment.getOriginalFileIndex() != endSegment.getOriginalFileIndex()
				|| startSegment.getOriginalFileIndex() >= sourceMap.getSources().size()) {
			return null;
		}
		return new ReverseMappingResult(sourceMap.getSources().get(startSegment.getOriginalFileIndex()),
				startSegment.getOriginalLineNumber() + 1,
				Math.max(startSegment.getOriginalLineNumber(), endSegment.getOriginalLineNumber()) + 1);
	}

	/** Returns the segment of the generated line that covers the column (the last one starting at or before it). */
	private static @Nullable Base64DecodedSegment findSegment(GeneratedFilePosition position,
			JavaScriptSourceMap sourceMap) {
		int lineIndex = position.line() - 1;
		if (lineIndex < 0 || lineIndex >= sourceMap.getDecodedMapping().size()) {
			return null;
		}
		Base64DecodedSegment result = null;
		for (Base64DecodedSegment segment : sourceMap.getDecodedMapping().get(lineIndex)) {
			if (segment == null) {
				continue;
			}
			if (segment.getGeneratedColumn() <= position.column() || result == null) {
				result = segment;
			}
			if (segment.getGeneratedColumn() > position.column()) {
				break;
			}
		}
		return result;
	}

	/**
	 * A position in a generated file.
	 *
	 * @param line
	 *            the 1-based line.
	 * @param column
	 *            the 0-based column.
	 */
	public record GeneratedFilePosition(int line, int column) {
	}

	/** The region in an original file a region of the generated file maps to (1-based lines). */
	public static class ReverseMappingResult {

		/** The original file. */
		public final String sourceFileName;

		/** The first line. */
		public final int startLine;

		/** The last line. */
		public final int endLine;

		/** Constructor. */
		public ReverseMappingResult(String sourceFileName, int startLine, int endLine) {
			this.sourceFileName = sourceFileName;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}
}
