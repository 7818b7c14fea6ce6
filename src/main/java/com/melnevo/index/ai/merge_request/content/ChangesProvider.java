package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.ai.merge_request.diff_formatting.LineNumberedFileDiffFormatter;
import com.melnevo.index.merge_request.diff.FileDiffResult;
import com.melnevo.index.merge_request.diff.MergeRequestDiffResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides the diff of the merge request with line numbers.
 */
public class ChangesProvider extends ReviewContentProviderBase {

	private static final int CONTEXT_SIZE = 5;

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		// An empty diff is treated as an error because it leaves nothing to review.
		String diff = formatMergeRequestDiff(context.getMergeRequestDiff());

		if (diff.isEmpty()) {
			throw new NoAnalyzedChangesException();
		}
		return diff;
	}

	private static String formatMergeRequestDiff(MergeRequestDiffResult diff) {
		// Files are separated by a blank line, in the order of the diff.
		return String.join("\n\n", diff.fileDiffs().stream().map(fileDiff -> formatFileDiff(fileDiff)).toList());
	}

	/**
	 * Formats all changed files of the given merge request individually, keyed by the current file path. The map preserves
	 * the order of the underlying diff.
	 */
	public static Map<String, String> formatDiffsByFile(MergeRequestDiffResult diff) {
		Map<String, String> diffsByFile = new LinkedHashMap<>();
		for (FileDiffResult fileDiff : diff.fileDiffs()) {
			String currentFileName = fileDiff.currentFileName();
			// Deleted files have no current name and are left out of this map, unlike the joined
			// diff.
			if (currentFileName != null) {
				diffsByFile.put(currentFileName, formatFileDiff(fileDiff));
			}
		}
		return diffsByFile;
	}

	private static String formatFileDiff(FileDiffResult fileDiff) {
		// A new formatter is created per file, and five context lines surround each change.
		return new LineNumberedFileDiffFormatter().formatDiff(fileDiff, CONTEXT_SIZE);
	}
}
