package com.melnevo.service.precommit.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IPreCommitUploadDataFilter} which checks each file separately for certain criteria and reports an {@link
 * PreCommit3ErrorDetail} if a file does not meet these.
 */
public abstract class PerFileFilterBase implements IPreCommitUploadDataFilter {

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, ? extends @Nullable String> uploadData) {
		List<PreCommit3ErrorDetail> errors = new ArrayList<>();
		// Every entry is passed on, including deleted files with null content, so subclasses must
		// handle null themselves.
		for (Map.Entry<CodeUniformPath, ? extends @Nullable String> file : uploadData.entrySet()) {
			getFileSpecificError(file.getKey(), file.getValue()).ifPresent(errors::add);
		}

		// Errors come in map iteration order. The list is empty when every file passes.
		return errors;
	}

	/**
	 * Returns an {@link PreCommit3ErrorDetail} for the given file, if there is a criterion that this filter
	 * checks by which the file does not meet.
	 */
	protected abstract Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																			@Nullable String content);
}
