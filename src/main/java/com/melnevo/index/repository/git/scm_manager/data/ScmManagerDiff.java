/*
 * Jackson model of an SCM-Manager diff that turns files, hunks and line changes into lookups keyed
 * by new file path. Every map covers only files whose type is not "delete". For each such file,
 * callers can get the new-to-old line numbers, the inclusive new-side line ranges of each hunk, or
 * the hunk text that covers each new-side line. A file with no hunks yields empty entries instead
 * of failing.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

public class ScmManagerDiff {

	public static class Diff implements IParsedDiffHandler<FileDiff> {

		@JsonProperty("files")
		private FileDiff[] fileDiffs;

		@Override
		public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
			// Maps each file's new path to a map from new to old line number, keeping only changes
			// that have an old line number; a change with new 12 and old 10 gives 12→10.
			// Collectors.toMap throws IllegalStateException if two changes in a file share a new
			// line number or two files share a new path.
			return getRightSideDiffs().stream().collect(Collectors.toMap(diff -> diff.newFilePath, diff -> diff.getDiffChanges().stream()
					.filter(change -> change.getOldLineNumber() != null)
					.collect(Collectors.toMap(DiffHunkChange::getNewLineNumber, DiffHunkChange::getOldLineNumber))));
		}

		@Override
		public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
			// Each hunk gives an inclusive range from newStart to newStart + newLines - 1;
			// newStart 5 with 3 lines gives (5, 7), and 0 lines gives (5, 4).
			return getRightSideDiffs().stream().collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getRightSideRangesFromHunks));
		}

		public Map<String, Map<Integer, String>> getPathToLineHunkMap() {
			return getRightSideDiffs().stream().collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getLineToHunkContentMap));
		}

		@Override
		public List<FileDiff> getRightSideDiffs() {
			// Deleted files have no new side, so they are left out; changeType must be set on
			// every file.
			return CollectionUtils.filter(Arrays.asList(fileDiffs), diff -> !diff.changeType.equals("delete"));
		}
	}

	private static class FileDiff {
		@JsonProperty("oldPath")
		private String oldFilePath;
		@JsonProperty("newPath")
		private String newFilePath;
		@JsonProperty("type")
		private String changeType;
		@JsonProperty("hunks")
		private DiffHunk @Nullable [] diffHunks;

		/**
		 * Extracts a pair list of ranges from all hunks
		 */
		private PairList<Integer, Integer> getRightSideRangesFromHunks() {
			PairList<Integer, Integer> ranges = new PairList<>();
			getDiffHunks().forEach(hunk -> ranges.add(hunk.newStart, hunk.newStart + hunk.newLines - 1));
			return ranges;
		}

		private Map<Integer, String> getLineToHunkContentMap() {
			final Map<Integer, String> lineToHunkMap = new HashMap<>();
			getDiffHunks().forEach(hunk -> {
				String hunkContent = hunk.content;
				// Every new-side line of the hunk maps to the whole hunk text; where hunks
				// overlap, the later hunk overwrites the earlier one.
				for (int i = hunk.newStart; i < hunk.newStart + hunk.newLines; i++) {
					lineToHunkMap.put(i, hunkContent);
				}
			});
			return lineToHunkMap;
		}

		private List<DiffHunkChange> getDiffChanges() {
			List<DiffHunkChange> diffChanges = new ArrayList<>();
			getDiffHunks().forEach(hunk -> diffChanges.addAll(hunk.getDiffHunkChanges()));
			return diffChanges;
		}

		/**
		 * A null hunk array becomes an empty list, so all three map builders give empty results
		 * for that file.
		 */
		private List<DiffHunk> getDiffHunks() {
			if (this.diffHunks == null) {
				return CollectionUtils.emptyList();
			}
			return Arrays.asList(diffHunks);
		}
	}

	private static class DiffHunk {
		@JsonProperty
		private String content;
		@JsonProperty
		private int newStart;
		@JsonProperty
		private int newLines;
		@JsonProperty("changes")
		private DiffHunkChange[] diffHunkChanges;

		public List<DiffHunkChange> getDiffHunkChanges() {
			return Arrays.asList(diffHunkChanges);
		}
	}

	private static class DiffHunkChange {
		@JsonProperty
		private @Nullable Integer lineNumber;
		@JsonProperty
		private @Nullable Integer oldLineNumber;
		@JsonProperty
		private @Nullable Integer newLineNumber;

		/**
		 * Returns the line number in the old file version, or null if there is none.
		 */
		private @Nullable Integer getOldLineNumber() {
			return oldLineNumber;
		}

		/**
		 * Falls back to lineNumber when newLineNumber is absent; both may be null.
		 */
		private @Nullable Integer getNewLineNumber() {
			if (newLineNumber != null) {
				return newLineNumber;
			}
			return lineNumber;
		}
	}
}
