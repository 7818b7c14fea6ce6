/*
 * Binds the query parameters of an external-analysis upload listing to fields and tests each
 * upload status entry against them in memory. A caller must call prepare once with the commits
 * resolved from the commit parameter before any call to matches. prepare compiles the message
 * regex and stores the resolved commits, which matches then reads. Without it, the message filter
 * is skipped and a commit filter rejects every upload, because the resolved list is still empty.
 * matches combines one predicate per parameter with a logical AND. The nested Builder sets the
 * same fields directly for tests.
 */
package com.melnevo.service.external.status;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Holds the query filter parameters for external analysis uploads and matches upload status entries against
 * them in memory.
 */
public class ExternalAnalysisUploadFilter {

	/**
	 * An upload for a revision also matches if its timestamp lies below this offset after the commit's code
	 * timestamp.
	 */
	private static final long CODE_COMMIT_TIMESTAMP_RESOLUTION_MS = 1000L;

	/**
	 * Null when the parameter is omitted; getPartitions turns that into an empty list.
	 */
	@Parameter(description = "Partitions to include. If omitted, all partitions are searched.")
	@QueryParam("partitions")
	private List<String> partitions;

	/**
	 * Null or empty disables the check; when set, an upload without a latest status never matches.
	 */
	@Parameter(description = "Processing statuses to include. If omitted, uploads of any status are returned.")
	@QueryParam("statuses")
	private Set<EExternalAnalysisProcessingStatus> statuses;

	/**
	 * Compiled case-insensitively by prepare and applied with find, so it may hit anywhere inside
	 * the message.
	 */
	@Parameter(description = "Regex matched as a substring against the upload message. If omitted, the message is not filtered.")
	@QueryParam("message-regex")
	private String messageRegex;

	/**
	 * Both upload bounds are inclusive; once either is set, uploads with a non-positive upload
	 * timestamp are excluded.
	 */
	@Parameter(description = "Only uploads with an upload timestamp at or after this epoch millisecond are returned.")
	@QueryParam("upload-start")
	private @Nullable Long uploadStart;

	@Parameter(description = "Only uploads with an upload timestamp at or before this epoch millisecond are returned.")
	@QueryParam("upload-end")
	private @Nullable Long uploadEnd;

	/**
	 * Compared inclusively against the timestamp of the upload's commit descriptor, not the upload
	 * time.
	 */
	@Parameter(description = "Only uploads whose code commit is at or after this epoch millisecond are returned.")
	@QueryParam("code-start")
	private @Nullable Long codeStart;

	@Parameter(description = "Only uploads whose code commit is at or before this epoch millisecond are returned.")
	@QueryParam("code-end")
	private @Nullable Long codeEnd;

	/**
	 * Empty or null disables branch filtering.
	 */
	@Parameter(description = "Branch name. Only uploads whose commit is on this branch are returned.")
	@QueryParam("branch")
	private String branch;

	/**
	 * Whether the value contains "@" decides between exact matching and the offset-window matching
	 * in matchesCommit.
	 */
	@Parameter(description = "Commit in Melnevo <branch>@<timestamp> format or a Git revision.")
	@QueryParam("commit")
	private String commit;

	/**
	 * Uploads currently in DELETING are excluded even when they carry errors.
	 */
	@Parameter(description = "If true, only uploads whose processing produced an error are returned.")
	@QueryParam("only-with-errors")
	private boolean onlyWithErrors;

	/**
	 * Stays null until prepare runs, and also stays null when no regex was given, which disables
	 * message filtering.
	 */
	@Hidden
	private @Nullable Pattern messagePattern;

	/**
	 * Commits resolved from the commit parameter; matchesCommit only compares against these, so an
	 * empty list rejects everything while a commit filter is set.
	 */
	@Hidden
	private List<CommitDescriptor> resolvedCommits = List.of();

	/**
	 * Builder writes straight into a fresh filter's fields, bypassing query-parameter binding.
	 */
	@VisibleForTesting
	static Builder builder() {
		return new Builder();
	}

	public List<String> getPartitions() {
		return CollectionUtils.emptyIfNull(partitions);
	}

	/** {@code true} iff {@code commit} was provided and should be filtered against. */
	public boolean hasCommitFilter() {
		return !StringUtils.isEmpty(commit);
	}

	/**
	 * {@code true} iff {@code commit} was provided as a bare Git revision rather than Melnevo
	 * {@code <branch>@<timestamp>} format. Only revision-form inputs also match uploads that lie in the offset
	 * window shortly after the code commit timestamp.
	 */
	public boolean isRevisionCommitInput() {
		// For example "main@1700000000000" gives false and "a1b2c3" gives true; an empty input
		// gives false because there is no commit filter.
		return hasCommitFilter() && !commit.contains("@");
	}

	public String getCommitInput() {
		return commit;
	}

	/**
	 * Compile the message regex and stash the resolved commits. Must be called once before any {@link #matches}
	 * call.
	 */
	public void prepare(List<CommitDescriptor> resolvedCommits) {
		// Replaces the commit list on each call; an invalid regex is turned into a
		// BadRequestException so the caller gets a client error instead of a server error.
		this.resolvedCommits = resolvedCommits;
		if (!StringUtils.isEmpty(messageRegex)) {
			try {
				// CASE_INSENSITIVE together with UNICODE_CASE makes case folding work beyond ASCII
				// letters.
				this.messagePattern = Pattern.compile(messageRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid message-regex: " + e.getMessage(), e);
			}
		}
	}

	public boolean matches(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// Each predicate returns true when its parameter is absent, so a filter with no parameters
		// matches every upload; evaluation stops at the first failing check.
		return matchesStatus(status)
				&& matchesErrors(status)
				&& matchesMessage(status)
				&& matchesUploadDate(status)
				&& matchesCodeDate(commit)
				&& matchesBranch(commit)
				&& matchesCommit(commit, status.isStoredExternally());
	}

	private boolean matchesErrors(ExternalAnalysisShortStatusInfo status) {
		if (!onlyWithErrors)
			return true;
		// Requires errors and also rejects uploads whose latest status is DELETING.
		return status.hasErrors() && status.getLatestStatus() != EExternalAnalysisProcessingStatus.DELETING;
	}

	private boolean matchesStatus(ExternalAnalysisShortStatusInfo status) {
		if (statuses == null || statuses.isEmpty())
			return true;
		EExternalAnalysisProcessingStatus latestStatus = status.getLatestStatus();
		return latestStatus != null && statuses.contains(latestStatus);
	}

	private boolean matchesMessage(ExternalAnalysisShortStatusInfo status) {
		if (messagePattern == null)
			return true;
		// A null message is matched as the empty string.
		return messagePattern.matcher(StringUtils.emptyIfNull(status.getMessage())).find();
	}

	private boolean matchesUploadDate(ExternalAnalysisShortStatusInfo status) {
		if (uploadStart == null && uploadEnd == null)
			return true;
		long uploadTimestamp = status.getUploadTimestamp();
		// An unset or zero upload timestamp cannot fall into any requested upload range.
		if (uploadTimestamp <= 0L)
			return false;
		return isInRange(uploadTimestamp, uploadStart, uploadEnd);
	}

	private boolean matchesCodeDate(CommitDescriptor commit) {
		if (codeStart == null && codeEnd == null)
			return true;
		// No timestamp guard is applied here, unlike the upload-date check.
		return isInRange(commit.getTimestamp(), codeStart, codeEnd);
	}

	private boolean matchesBranch(CommitDescriptor commit) {
		if (StringUtils.isEmpty(branch))
			return true;
		return commit.isOnBranch(branch);
	}

	private boolean matchesCommit(CommitDescriptor commit, boolean storedExternally) {
		if (!hasCommitFilter())
			return true;
		// An exact match against any resolved commit accepts the upload; the window check is only
		// tried for revision input on uploads not stored externally.
		for (CommitDescriptor resolvedCommit : resolvedCommits) {
			if (commit.equals(resolvedCommit))
				return true;
			// Revision input additionally matches uploads that are not stored externally and lie shortly after the
			// resolved commit. <branch>@<timestamp> input only matches exactly.
			if (isRevisionCommitInput() && !storedExternally
					&& matchesUploadOffsetWindow(commit, resolvedCommit)) {
				return true;
			}
		}
		// Reached when the resolved list is empty or no entry matched.
		return false;
	}

	/**
	 * The branch must match first, then the offset must lie in the window. With the code commit at
	 * 1000, an upload at 1500 gives offset 500 and matches. An upload at 2000 gives offset 1000
	 * and fails, as does an upload at 1010.
	 */
	private static boolean matchesUploadOffsetWindow(CommitDescriptor uploadCommit, CommitDescriptor codeCommit) {
		if (!uploadCommit.isOnBranch(codeCommit.getBranchName())) {
			return false;
		}
		// The upload must lie at least 20ms and less than one second after the code commit.
		long offset = uploadCommit.getTimestamp() - codeCommit.getTimestamp();
		return offset >= 20L && offset < CODE_COMMIT_TIMESTAMP_RESOLUTION_MS;
	}

	private static boolean isInRange(long timestamp, @Nullable Long start, @Nullable Long end) {
		// Both bounds are inclusive and a null bound is open, so timestamp 5 with start 5 and end
		// null is in range.
		if (start != null && timestamp < start)
			return false;
		return end == null || timestamp <= end;
	}

	@VisibleForTesting
	static class Builder {

		/**
		 * build returns this same instance, so with-calls after build still change the built
		 * filter.
		 */
		private final ExternalAnalysisUploadFilter filter = new ExternalAnalysisUploadFilter();

		Builder withPartitions(List<String> partitions) {
			this.filter.partitions = partitions;
			return this;
		}

		Builder withStatuses(Set<EExternalAnalysisProcessingStatus> statuses) {
			this.filter.statuses = statuses;
			return this;
		}

		Builder withMessageRegex(String messageRegex) {
			this.filter.messageRegex = messageRegex;
			return this;
		}

		Builder withUploadStart(@Nullable Long uploadStart) {
			this.filter.uploadStart = uploadStart;
			return this;
		}

		Builder withUploadEnd(@Nullable Long uploadEnd) {
			this.filter.uploadEnd = uploadEnd;
			return this;
		}

		Builder withCodeStart(@Nullable Long codeStart) {
			this.filter.codeStart = codeStart;
			return this;
		}

		Builder withCodeEnd(@Nullable Long codeEnd) {
			this.filter.codeEnd = codeEnd;
			return this;
		}

		Builder withBranch(String branch) {
			this.filter.branch = branch;
			return this;
		}

		Builder withCommit(String commit) {
			this.filter.commit = commit;
			return this;
		}

		Builder withOnlyWithErrors(boolean onlyWithErrors) {
			this.filter.onlyWithErrors = onlyWithErrors;
			return this;
		}

		ExternalAnalysisUploadFilter build() {
			return filter;
		}
	}
}
