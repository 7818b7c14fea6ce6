package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.diff_formatting.GitLikeFileDiffFormatter;
import com.melnevo.index.merge_request.diff.MergeRequestDiffResult;
import com.melnevo.index.merge_request.diff.MergeRequestDiffer;

import com.melnevo.index.merge_request.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a Git-style diff for a merge request.
 */
public class MergeRequestDiffCreator {

	/**
	 * Number of unchanged lines shown before and after each change hunk, giving the model
	 * surrounding code to reason about.
	 */
	private static final int CONTEXT_SIZE = 5;

	private final MergeRequestDiffer mergeRequestDiffer;

	public MergeRequestDiffCreator(ProjectStorageSystem projectStorageSystem) {
		this.mergeRequestDiffer = new MergeRequestDiffer(projectStorageSystem);
	}

	/**
	 * Computes the diff of the merge request and formats each file diff Git-like with surrounding context lines.
	 * The file diffs are separated by blank lines.
	 */
	public String createMergeRequestDiff(MergeRequestIdentifier mergeRequestIdentifier)
			throws MergeRequestReviewException, StorageException {
		MergeRequestDiffResult diff = mergeRequestDiffer.computeMergeRequestDiff(mergeRequestIdentifier);

		return formatMergeRequestDiff(diff);
	}

	private static String formatMergeRequestDiff(MergeRequestDiffResult diff) {
		// File diffs are joined with one blank line between them. With no file diffs the result is
		// the empty string, which callers treat as "nothing changed". A new formatter is created
		// per file, so no state carries over between files.
		return String.join("\n\n", diff.fileDiffs().stream()
				.map(fileDiff -> new GitLikeFileDiffFormatter().formatDiff(fileDiff, CONTEXT_SIZE)).toList());
	}
}
