package org.solmerio.lib.commons.uniformpath;

import java.util.ArrayList;
import java.util.List;

/** Splitting and joining of uniform path strings, in which "\" escapes the following character. */
/* package */ final class UniformPathSyntax {

	/** The separator of path segments. */
	/* package */ static final char SEPARATOR = '/';

	/** The escape character. */
	/* package */ static final char ESCAPE = '\\';

	private UniformPathSyntax() {
		// utility class
	}

	/**
	 * Splits the path at unescaped separators into its (still escaped) segments. An empty path and the lone
	 * separator (the root, as the portfolio entries' default path is written) have no segments; a single trailing
	 * separator is ignored.
	 *
	 * @throws IllegalArgumentException
	 *             if the path contains empty segments or ends with a lone escape character.
	 */
	/* package */ static List<String> split(String path) {
		List<String> segments = new ArrayList<>();
		if (path.isEmpty() || path.equals(String.valueOf(SEPARATOR))) {
			return segments;
		}
		StringBuilder segment = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == ESCAPE) {
				if (i + 1 == path.length()) {
					throw new IllegalArgumentException("Uniform path ends with an escape character: " + path);
				}
				segment.append(c).append(path.charAt(++i));
			} else if (c == SEPARATOR) {
				addSegment(segments, segment.toString(), path);
				segment.setLength(0);
			} else {
				segment.append(c);
			}
		}
		if (segment.length() > 0) {
			segments.add(segment.toString());
		}
		return segments;
	}

	private static void addSegment(List<String> segments, String segment, String path) {
		if (segment.isEmpty()) {
			throw new IllegalArgumentException("Uniform path contains an empty segment: " + path);
		}
		segments.add(segment);
	}

	/** Joins the (escaped) segments with separators. */
	/* package */ static String join(List<String> segments) {
		return String.join(String.valueOf(SEPARATOR), segments);
	}

	/** Escapes separators and escape characters in the segment. */
	/* package */ static String escape(String segment) {
		StringBuilder result = new StringBuilder(segment.length());
		for (char c : segment.toCharArray()) {
			if (c == ESCAPE || c == SEPARATOR) {
				result.append(ESCAPE);
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Checks that the segment is not empty and contains no unescaped separator. */
	/* package */ static String checkSegment(String segment) {
		if (segment.isEmpty() || !split(segment).equals(List.of(segment))) {
			throw new IllegalArgumentException("Invalid uniform path segment: '" + segment + "'");
		}
		return segment;
	}
}
