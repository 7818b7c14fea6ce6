package com.melnevo.index.ai.merge_request.diff_formatting;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.merge_request.diff.FileDiffResult;

/**
 * Formats a {@link FileDiffResult} as unified diff: a {@code ---}/{@code +++} header followed by hunks with
 * {@code @@ -oldStart,oldCount +newStart,newCount @@} headers, whose lines are prefixed by {@code ' '} (context),
 * {@code '-'} (removed) or {@code '+'} (added). Changes closer than twice the context size share a hunk.
 */
public class UnifiedFormatFileDiffFormatter {

	/** Formats the diff with the given number of context lines around each change. */
	public String formatDiff(FileDiffResult fileDiff, int contextSize) {
		List<String> output = new ArrayList<>(formatHeader(fileDiff));
		List<int[]> changes = getChanges(fileDiff);
		int first = 0;
		while (first < changes.size()) {
			int last = first;
			while (last + 1 < changes.size() && changes.get(last + 1)[0] - changes.get(last)[1] <= 2 * contextSize) {
				last++;
			}
			appendHunk(output, fileDiff, changes.subList(first, last + 1), contextSize);
			first = last + 1;
		}
		return String.join("\n", output);
	}

	/** Returns the changes as {oldStart, oldEnd, newStart, newEnd} (1-based lines, end exclusive). */
	private static List<int[]> getChanges(FileDiffResult fileDiff) {
		List<Integer> leftLines = fileDiff.diff().getLeftChangeLines();
		List<Integer> rightLines = fileDiff.diff().getRightChangeLines();
		List<int[]> changes = new ArrayList<>();
		for (int i = 0; i + 1 < leftLines.size(); i += 2) {
			int oldEnd = Math.min(leftLines.get(i + 1), fileDiff.oldLines().size() + 1);
			int newEnd = Math.min(rightLines.get(i + 1), fileDiff.newLines().size() + 1);
			if (leftLines.get(i) < oldEnd || rightLines.get(i) < newEnd) {
				changes.add(new int[] { leftLines.get(i), oldEnd, rightLines.get(i), newEnd });
			}
		}
		return changes;
	}

	private void appendHunk(List<String> output, FileDiffResult fileDiff, List<int[]> changes, int contextSize) {
		int[] firstChange = changes.getFirst();
		int[] lastChange = changes.getLast();
		int contextBefore = Math.min(contextSize, Math.min(firstChange[0], firstChange[2]) - 1);
		int contextAfter = Math.min(contextSize, Math.min(fileDiff.oldLines().size() - lastChange[1] + 1,
				fileDiff.newLines().size() - lastChange[3] + 1));
		int oldLine = firstChange[0] - contextBefore;
		int newLine = firstChange[2] - contextBefore;
		int oldStart = oldLine;
		int newStart = newLine;
		List<String> lines = new ArrayList<>();
		for (int[] change : changes) {
			for (; oldLine < change[0]; oldLine++, newLine++) {
				lines.add(formatLine(' ', newLine, fileDiff.oldLines().get(oldLine - 1)));
			}
			for (; oldLine < change[1]; oldLine++) {
				lines.add(formatLine('-', null, fileDiff.oldLines().get(oldLine - 1)));
			}
			for (; newLine < change[3]; newLine++) {
				lines.add(formatLine('+', newLine, fileDiff.newLines().get(newLine - 1)));
			}
		}
		for (int i = 0; i < contextAfter; i++, oldLine++, newLine++) {
			lines.add(formatLine(' ', newLine, fileDiff.oldLines().get(oldLine - 1)));
		}
		int oldCount = oldLine - oldStart;
		int newCount = newLine - newStart;
		output.add("@@ -" + (oldCount == 0 ? oldStart - 1 : oldStart) + "," + oldCount + " +"
				+ (newCount == 0 ? newStart - 1 : newStart) + "," + newCount + " @@");
		output.addAll(lines);
	}

	/** Returns the lines preceding the hunks. */
	protected List<String> formatHeader(FileDiffResult fileDiff) {
		return List.of("--- " + pathOrDevNull("a/", fileDiff.oldFileName()),
				"+++ " + pathOrDevNull("b/", fileDiff.currentFileName()));
	}

	/**
	 * Formats one line of a hunk.
	 *
	 * @param prefix        {@code ' '}, {@code '-'} or {@code '+'}
	 * @param newLineNumber the line number in the new file, {@code null} for removed lines
	 */
	protected String formatLine(char prefix, @Nullable Integer newLineNumber, String text) {
		return prefix + text;
	}

	/** Returns the prefixed path, or {@code /dev/null} for a missing side. */
	protected static String pathOrDevNull(String prefix, @Nullable String path) {
		if (path == null) {
			return "/dev/null";
		}
		return prefix + path;
	}
}
