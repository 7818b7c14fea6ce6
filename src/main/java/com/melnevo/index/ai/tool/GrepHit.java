package com.melnevo.index.ai.tool;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One result of the grep tool; which fields are set depends on the {@link EGrepOutputMode}.
 *
 * @param path          the path of the file
 * @param lineNumber    the (1-based) line of the match, for {@link EGrepOutputMode#CONTENT}
 * @param line          the matching line, for {@link EGrepOutputMode#CONTENT}
 * @param contextBefore the lines before the match, for {@link EGrepOutputMode#CONTENT}
 * @param contextAfter  the lines after the match, for {@link EGrepOutputMode#CONTENT}
 * @param matchCount    the number of matches in the file, for {@link EGrepOutputMode#COUNT}
 */
public record GrepHit(String path, @Nullable Integer lineNumber, @Nullable String line, List<String> contextBefore,
		List<String> contextAfter, @Nullable Integer matchCount) {

	/** Creates the hit of a file with matches. */
	public static GrepHit fileMatch(String path) {
		return new GrepHit(path, null, null, List.of(), List.of(), null);
	}

	/** Creates the hit with the number of matches in a file. */
	public static GrepHit count(String path, int matchCount) {
		return new GrepHit(path, null, null, List.of(), List.of(), matchCount);
	}

	/** Creates the hit of a matching line with its context. */
	public static GrepHit content(String path, int lineNumber, String line, List<String> contextBefore,
			List<String> contextAfter) {
		return new GrepHit(path, lineNumber, line, contextBefore, contextAfter, null);
	}
}
