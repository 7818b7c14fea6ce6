package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The change history of the text of a file: consecutive regions (offsets, end exclusive) of the current text with the
 * timestamp of the commit that last changed them. The regions are line-granular and cover the whole text.
 */
@IndexValueClass(containedInBackup = true)
public class ChangeRegions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The regions, sorted by offset. */
	private final ArrayList<ChangeRegion> regions;

	/** The offsets at which the lines of the text start (index 0 is line 1). */
	private final int[] lineStarts;

	/** Constructor. */
	public ChangeRegions(List<ChangeRegion> regions, int[] lineStarts) {
		this.regions = new ArrayList<>(regions);
		this.lineStarts = lineStarts.clone();
	}

	/** Returns the regions, sorted by offset. */
	public List<ChangeRegion> getRegions() {
		return Collections.unmodifiableList(regions);
	}

	/** Returns the (1-based) line of the offset. */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStarts, offset);
		return index >= 0 ? index + 1 : Math.max(1, -index - 1);
	}

	/** Returns whether a region overlapping the (1-based, inclusive) lines changed after the timestamp. */
	public boolean isChangedAfter(int startLine, int endLine, long timestamp) {
		for (ChangeRegion region : regions) {
			if (region.getLastChangeTimestamp() > timestamp && getLine(region.getStart()) <= endLine
					&& getLine(Math.max(region.getStart(), region.getEnd() - 1)) >= startLine) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether any region changed after the timestamp. */
	public boolean isChangedAfter(long timestamp) {
		return regions.stream().anyMatch(region -> region.getLastChangeTimestamp() > timestamp);
	}

	/**
	 * Computes the change regions of a new version of a text. Lines that are unchanged compared to the old version
	 * (by a line diff) keep the timestamp they had there; inserted and changed lines, and the line following deleted
	 * lines, get the given timestamp. Without an old version, the whole text changed at the timestamp.
	 */
	public static ChangeRegions update(@Nullable ChangeRegions oldRegions, @Nullable String oldText, String newText,
			long timestamp) {
		List<String> newLines = splitLines(newText);
		int[] newLineStarts = lineStarts(newLines);
		long[] lineTimestamps = new long[newLines.size()];
		Arrays.fill(lineTimestamps, timestamp);
		if (oldRegions != null && oldText != null) {
			List<String> oldLines = splitLines(oldText);
			int[] oldLineStarts = lineStarts(oldLines);
			boolean[] oldMatched = new boolean[oldLines.size()];
			boolean[] newMatched = new boolean[newLines.size()];
			Diff.match(oldLines, newLines, oldMatched, newMatched);
			int oldIndex = -1;
			for (int i = 0; i < newLines.size(); i++) {
				if (!newMatched[i]) {
					continue;
				}
				int previousOldIndex = oldIndex;
				do {
					oldIndex++;
				} while (!oldMatched[oldIndex]);
				boolean linesDeletedBefore = oldIndex > previousOldIndex + 1 && (i == 0 || newMatched[i - 1]);
				if (!linesDeletedBefore) {
					lineTimestamps[i] = oldRegions.getTimestamp(oldLineStarts[oldIndex],
							oldLineStarts[oldIndex] + oldLines.get(oldIndex).length());
				}
			}
			if (oldIndex < oldLines.size() - 1 && !newLines.isEmpty() && newMatched[newLines.size() - 1]) {
				// lines deleted at the end of the text
				lineTimestamps[newLines.size() - 1] = timestamp;
			}
		}
		List<ChangeRegion> regions = new ArrayList<>();
		for (int i = 0; i < newLines.size(); i++) {
			int end = newLineStarts[i] + newLines.get(i).length();
			ChangeRegion last = regions.isEmpty() ? null : regions.get(regions.size() - 1);
			if (last != null && last.getLastChangeTimestamp() == lineTimestamps[i]) {
				regions.set(regions.size() - 1, new ChangeRegion(last.getStart(), end, lineTimestamps[i]));
			} else {
				regions.add(new ChangeRegion(newLineStarts[i], end, lineTimestamps[i]));
			}
		}
		return new ChangeRegions(regions, newLineStarts);
	}

	/** Returns the latest timestamp of the regions overlapping the offsets (end exclusive), or 0 if none. */
	private long getTimestamp(int start, int end) {
		long result = 0;
		for (ChangeRegion region : regions) {
			if (region.getStart() < Math.max(end, start + 1) && region.getEnd() > start) {
				result = Math.max(result, region.getLastChangeTimestamp());
			}
		}
		return result;
	}

	/** Splits the text into lines, each including its line break. */
	private static List<String> splitLines(String text) {
		List<String> lines = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.add(text.substring(start, i + 1));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			lines.add(text.substring(start));
		}
		return lines;
	}

	private static int[] lineStarts(List<String> lines) {
		int[] starts = new int[Math.max(1, lines.size())];
		int offset = 0;
		for (int i = 0; i < lines.size(); i++) {
			starts[i] = offset;
			offset += lines.get(i).length();
		}
		return starts;
	}

	@Override
	public String toString() {
		return regions.toString();
	}
}
