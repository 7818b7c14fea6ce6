/*
 * Builds a git-style header for a file diff: a diff --git line, then a line naming the kind of
 * change, then the ---/+++ lines of the unified format; the hunks come from the base class
 * unchanged.
 */
package com.melnevo.index.ai.merge_request.diff_formatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.EElementHistoryChangeType;

import com.melnevo.index.merge_request.diff.FileDiffResult;

/** Formats a file diff like {@code git diff}: a {@code diff --git} header with the kind of change before the hunks. */
public class GitLikeFileDiffFormatter extends UnifiedFormatFileDiffFormatter {

	@Override
	protected List<String> formatHeader(FileDiffResult fileDiff) {
		// Each side falls back to the other's name, so an added file whose old name is null still
		// gets a/x b/x rather than a null name.
		String oldName = Objects.requireNonNullElse(fileDiff.oldFileName(), fileDiff.currentFileName());
		String newName = Objects.requireNonNullElse(fileDiff.currentFileName(), fileDiff.oldFileName());
		List<String> header = new ArrayList<>();
		header.add("diff --git a/" + oldName + " b/" + newName);
		if (fileDiff.changeType() == EElementHistoryChangeType.ADD
				|| fileDiff.changeType() == EElementHistoryChangeType.COPY) {
			header.add("new file");
		} else if (fileDiff.changeType() == EElementHistoryChangeType.DELETE) {
			header.add("deleted file");
		} else if (!Objects.equals(oldName, newName)) {
			header.add("rename from " + oldName);
			header.add("rename to " + newName);
		}
		header.addAll(super.formatHeader(fileDiff));
		return header;
	}
}
