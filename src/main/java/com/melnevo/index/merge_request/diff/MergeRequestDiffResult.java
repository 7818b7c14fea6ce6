package com.melnevo.index.merge_request.diff;

import java.util.List;

/**
 * The diff of all files a merge request changed.
 *
 * @param fileDiffs the diffs of the changed files
 */
public record MergeRequestDiffResult(List<FileDiffResult> fileDiffs) {
}
