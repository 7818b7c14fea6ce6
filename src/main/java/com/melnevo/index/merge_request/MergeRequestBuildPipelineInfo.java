package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.common.BuildCompletenessStatus;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores the build process information related to a merge request which is used to calculate if all artifacts are
 * available to start the analysis process.
 */
@IndexValueClass
@NullMarked
public record MergeRequestBuildPipelineInfo(
		@JsonProperty List<MergeRequestBuildJob> headCommitBuildJobs,
		@JsonProperty List<String> buildIncludePatterns,
		@JsonProperty List<String> buildExcludePatterns
) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Text which should be displayed in the TGA badge when build jobs have not yet appeared.
	 */
	public static final String WAITING_FOR_BUILDS_TO_START_TEXT = "N/A";

	/**
	 * Without include or exclude patterns no job can match, so a non-empty job list is rejected.
	 * The lists are then copied so the record stays immutable even if the caller's lists change;
	 * List.copyOf also rejects null elements.
	 */
	public MergeRequestBuildPipelineInfo {
		if (buildIncludePatterns.isEmpty() && buildExcludePatterns.isEmpty()) {
			Preconditions.checkArgument(
					headCommitBuildJobs.isEmpty(),
					"headCommitBuildJobs should be empty if no include/exclude patterns are configured."
			);
		}

		headCommitBuildJobs = List.copyOf(headCommitBuildJobs);
		buildIncludePatterns = List.copyOf(buildIncludePatterns);
		buildExcludePatterns = List.copyOf(buildExcludePatterns);
	}

	public static MergeRequestBuildPipelineInfo empty() {
		return new MergeRequestBuildPipelineInfo(CollectionUtils.emptyList(), CollectionUtils.emptyList(),
				CollectionUtils.emptyList());
	}

	/**
	 * Whether any include or exclude patterns for build jobs were configured.
	 */
	public boolean isBuildIncludeExcludePatternSet() {
		return !buildIncludePatterns.isEmpty() || !buildExcludePatterns.isEmpty();
	}

	/**
	 * Whether include/exclude patterns are configured but no build jobs have matched them yet.
	 */
	public boolean isWaitingForMatchingBuildJobs() {
		return isBuildIncludeExcludePatternSet() && headCommitBuildJobs.isEmpty();
	}

	private boolean hasInProgressBuildJobs() {
		// The emptiness check is redundant with anyMatch on an empty stream, which already yields
		// false.
		return !headCommitBuildJobs.isEmpty() && headCommitBuildJobs.stream()
				.anyMatch(job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS);
	}

	/**
	 * Whether the build has completed. This is true if no include/exclude patterns for build jobs are configured, or if
	 * the respective {@link #headCommitBuildJobs} match these patterns and all of them have terminated.
	 */
	public boolean isBuildComplete() {
		// Complete when no patterns are set; otherwise at least one matching job must exist and
		// none may still be IN_PROGRESS.
		return !isBuildIncludeExcludePatternSet() || (!isWaitingForMatchingBuildJobs() && !hasInProgressBuildJobs());
	}

	int getInProgressBuildJobsCount() {
		return CollectionUtils.filter(headCommitBuildJobs, job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS)
				.size();
	}

	public BuildCompletenessStatus getBuildCompletenessStatus() {
		return new BuildCompletenessStatus(isBuildComplete(), headCommitBuildJobs);
	}

	/**
	 * The text to display in the TGA badge while the build is not fully complete. Can be <code>null</code> if either
	 * {@link #isBuildComplete()} or if no include/exclude patterns for build jobs are configured. In both cases this
	 * means no warning text should be displayed.
	 */
	public @Nullable String getIncompleteWarningTextForTgaBadge() {
		if (!isBuildIncludeExcludePatternSet()) {
			return null;
		} else if (isWaitingForMatchingBuildJobs()) {
			return WAITING_FOR_BUILDS_TO_START_TEXT;
		} else if (hasInProgressBuildJobs()) {
			// Shows in-progress jobs over all jobs, e.g. 2 of 5 jobs still running gives "2/5".
			return getInProgressBuildJobsCount() + "/" + headCommitBuildJobs.size();
		}
		// Patterns set, jobs present and none in progress: the build is complete and no warning is
		// shown.
		return null;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MergeRequestBuildPipelineInfo that = (MergeRequestBuildPipelineInfo) other;
		return Objects.equals(headCommitBuildJobs, that.headCommitBuildJobs)
				&& Objects.equals(buildIncludePatterns, that.buildIncludePatterns)
				&& Objects.equals(buildExcludePatterns, that.buildExcludePatterns);
	}

	@Override
	public int hashCode() {
		return Objects.hash(headCommitBuildJobs, buildIncludePatterns, buildExcludePatterns);
	}
}
