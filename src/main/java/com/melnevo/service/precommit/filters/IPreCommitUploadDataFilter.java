package com.melnevo.service.precommit.filters;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/** Interface for analyzing and filtering pre-commit uploads. */
public interface IPreCommitUploadDataFilter {

	/**
	 * Analyzes the given upload data map. If certain files are too big or have bad encoding etc.,
	 * an {@link PreCommit3ErrorDetail} is returned.
	 *
	 * @return A non-empty list of detailed error messages, if the given {@code uploadData} could not be uploaded completely.
	 */
	List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, ? extends @Nullable String> uploadData);
}
