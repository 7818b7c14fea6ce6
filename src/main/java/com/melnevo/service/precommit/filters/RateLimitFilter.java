/*
 * Rejects a whole upload when the time between the previous and the current upload is shorter than
 * the configured rate limit, unless the upload carries no added or modified content.
 */
package com.melnevo.service.precommit.filters;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * {@link IPreCommitUploadDataFilter} on the rate of pre-commit uploads.
 */
public class RateLimitFilter implements IPreCommitUploadDataFilter {

	private final Instant lastUpload;
	private final Instant currentUpload;
	private final Duration rateLimit;

	public RateLimitFilter(Instant lastUpload, Instant currentUpload, Duration rateLimit) {
		this.lastUpload = Objects.requireNonNull(lastUpload);
		this.currentUpload = Objects.requireNonNull(currentUpload);
		this.rateLimit = Objects.requireNonNull(rateLimit);
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, ? extends @Nullable String> uploadData) {
		// allMatch is also true for an empty map, so an empty upload is never rate limited.
		if (uploadData.values().stream().allMatch(Objects::isNull)) {
			// deleted files (null content) are not counted, so uploads consisting only of them are not rate limited
			return Collections.emptyList();
		}

		Duration durationSinceLastUpload = Duration.between(lastUpload, currentUpload);
		// A gap exactly equal to the limit passes; e.g. with a 60 s limit, uploads 60 s apart pass
		// and uploads 59 s apart are rejected.
		if (durationSinceLastUpload.compareTo(rateLimit) >= 0) {
			return Collections.emptyList();
		}

		// toSeconds truncates, so a gap of 59.9 s is reported as 59s.
		String message = "Pre-Commit is limited to use every %ds. For this project, you used it last time %ds ago.".formatted(rateLimit
				.toSeconds(), durationSinceLastUpload.toSeconds());
		return List.of(
				PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.USER_TIME_LIMIT, message, true));
	}
}
