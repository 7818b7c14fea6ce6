package com.melnevo.service.precommit.filters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/** {@link IPreCommitUploadDataFilter} on the number of files in a pre-commit upload. */
public class FileCountLimitFilter implements IPreCommitUploadDataFilter {

	private final long maxFileCount;

	public FileCountLimitFilter(long maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, ? extends @Nullable String> uploadData) {
		// Only entries with non-null content count. For example, 3 modified files plus 2 deleted
		// ones give a count of 3.
		long count = uploadData.entrySet().stream()
				// since the deleted files are included in the upload data with null as content, we do not count them
				.map(Map.Entry::getValue).filter(Objects::nonNull).count();
		// The limit is inclusive, so an upload with exactly maxFileCount files passes.
		if (count <= maxFileCount) {
			return Collections.emptyList();
		}
		String message =
				"Too many files. This Pre-Commit contains %d added or modified files, but only %d are allowed.".formatted(
						count, maxFileCount);
		// The error has no affected path, so the filtering chain drops the entire upload rather
		// than single files.
		return List.of(
				PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.FILE_COUNT_LIMIT, message, true));
	}
}
