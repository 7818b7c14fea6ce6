package com.melnevo.index.ai.merge_request.diff_formatting;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Reduces a file diff to the hunks touching a modified line range.
 */
@NullMarked
public final class FileDiffLineRangeFilter {

	/**
	 * Parses a hunk header, capturing the hunk's resulting (new file) line range; the hunk's old side is
	 * not captured, as the modified range is defined in new file lines. The new line count is absent when
	 * it is 1, which the diff format omits.
	 */
	private static final Pattern HUNK_HEADER_PATTERN = Pattern
			.compile("@@ -\\d+(?:,\\d+)? \\+(?<newStart>\\d+)(?:,(?<newCount>\\d+))? @@");

	private FileDiffLineRangeFilter() {
	}

	/**
	 * Returns only the hunks of {@code fileDiff} that overlap {@code startLine} to {@code endLine}
	 * (inclusive, 1-based, in new file lines), each kept hunk retaining its full context lines. The diff
	 * header (the lines preceding the first hunk) is always kept, so the result stays a well-formed (if
	 * narrowed) diff. Returns an empty string when no hunk overlaps the range. Hunks whose own header
	 * cannot be parsed are kept rather than risk dropping a modification silently.
	 */
	public static String hunksOverlapping(String fileDiff, int startLine, int endLine) {
		// Splitting yields one entry per line, and the result is rejoined with "\n", so original
		// line terminators are normalized.
		List<String> lines = StringUtils.splitLinesAsList(fileDiff);
		int firstHunkIndex = findFirstHunkIndex(lines);
		List<String> keptHunkLines = new ArrayList<>();
		boolean insideKeptHunk = false;
		// Lines before the first hunk are skipped here and re-added as the header only if some
		// hunk survives.
		for (String line : lines.subList(firstHunkIndex, lines.size())) {
			if (isHunkHeader(line)) {
				// Every hunk header re-decides membership, so a hunk's body lines follow the keep
				// or drop decision of its own header.
				insideKeptHunk = overlaps(line, startLine, endLine);
			}
			if (insideKeptHunk) {
				keptHunkLines.add(line);
			}
		}
		// An empty result means no hunk overlaps; the header alone is not returned.
		if (keptHunkLines.isEmpty()) {
			return "";
		}
		List<String> result = new ArrayList<>(lines.subList(0, firstHunkIndex));
		result.addAll(keptHunkLines);
		return String.join("\n", result);
	}

	/**
	 * Whether the hunk whose header is {@code hunkHeader} occupies new file lines intersecting the
	 * inclusive {@code startLine} to {@code endLine} range. An unparseable header counts as overlapping, so
	 * a malformed hunk is reviewed rather than dropped.
	 */
	private static boolean overlaps(String hunkHeader, int startLine, int endLine) {
		Matcher matcher = HUNK_HEADER_PATTERN.matcher(hunkHeader);
		// lookingAt anchors at the line start but tolerates the trailing section heading after the
		// closing marker.
		if (!matcher.lookingAt()) {
			return true;
		}
		int hunkStart = Integer.parseInt(matcher.group("newStart"));
		String newCount = matcher.group("newCount");
		int hunkLineCount = newCount == null ? 1 : Integer.parseInt(newCount);
		// A hunk with newStart 10 and newCount 3 spans lines 10 to 12; newCount 0 gives an end
		// below the start, so the hunk only overlaps a range ending at or after its start and
		// starting at or before the line before it.
		int hunkEnd = hunkStart + hunkLineCount - 1;
		// Standard inclusive interval intersection: the ranges overlap unless one ends before the
		// other begins.
		return hunkStart <= endLine && hunkEnd >= startLine;
	}

	/**
	 * Index of the first hunk header, which ends the diff header; a diff without any hunks is all header,
	 * so yields {@code lines.size()}.
	 */
	private static int findFirstHunkIndex(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			if (isHunkHeader(lines.get(i))) {
				return i;
			}
		}
		return lines.size();
	}

	/**
	 * A line opens a hunk when it starts with the {@code @@} marker followed by a space.
	 */
	private static boolean isHunkHeader(String line) {
		return line.startsWith("@@ ");
	}

}
