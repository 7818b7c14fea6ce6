package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Derives the concrete end commit and the matching issue state ({@link HistoryAccessOption}) of a test-suggestion
 * job.
 * <ol>
 * <li>{@code endCommit} may be a floating reference such as {@code HEAD}; {@link #resolveEndCommit} resolves it to an
 * exact commit stored as {@code resolvedEndCommit}, which {@link #endCommitOf} returns from then on.</li>
 * <li>A {@code null issueStateTimestamp} means the issue state is read at the resolved end commit.</li>
 * <li>For {@linkplain ChangeBasedSuggestionJobOptions change-based} jobs with a {@code HEAD} end commit,
 * {@link #pinIssueState} stores the current time as {@code issueStateTimestamp}.</li>
 * </ol>
 */
public final class TestSuggestionEndCommitUtils {

	/**
	 * Resolves the job's end commit ({@code HEAD} if none is set) to an exact commit and stores it in the given job
	 * options.
	 */
	public static void resolveEndCommit(ITestSuggestionJobOptions jobOptions,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Stores the exact commit once so that later reads of this job see the same commit even
		// after HEAD moves.
		jobOptions.setResolvedEndCommit(
				UnresolvedCommitDescriptorUtils.resolveExact(endDescriptorOf(jobOptions), projectStorageSystem));
	}

	/**
	 * Returns a history access option that reads the job's end commit.
	 */
	public static HistoryAccessOption historyOptionForJob(ITestSuggestionJobOptions jobOptions,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return HistoryAccessOption.readCommit(endCommitOf(jobOptions, projectStorageSystem));
	}

	/**
	 * Pins the issue state for a {@linkplain ChangeBasedSuggestionJobOptions change-based} job: if the end commit
	 * refers to {@code HEAD}, the issue state is pinned to the current time.
	 */
	public static void pinIssueState(ChangeBasedSuggestionJobOptions jobOptions) {
		// Only HEAD is pinned; a specific end commit already fixes the issue state through that
		// commit.
		if (endDescriptorOf(jobOptions).isHead()) {
			jobOptions.setIssueStateTimestamp(DateTimeUtils.millisNow());
		}
	}

	/**
	 * Returns the issue state for the job's end commit: read at the pinned {@code issueStateTimestamp} on the end
	 * commit's branch when set, otherwise read at the end commit.
	 */
	public static HistoryAccessOption issueStateOf(ChangeBasedSuggestionJobOptions jobOptions,
			CommitDescriptor endCommit) {
		Long issueStateTimestamp = jobOptions.getIssueStateTimestamp();
		if (issueStateTimestamp == null) {
			return HistoryAccessOption.readCommit(endCommit);
		}
		// A pinned timestamp reads issues on the end commit's branch at that time, independent of
		// the commit's own time.
		return HistoryAccessOption.readTimestamp(endCommit.getBranchName(), issueStateTimestamp);
	}

	/**
	 * Returns a history access option that allows querying the issue state of the given commit.
	 * <p>
	 * If {@code requestedEndCommit} pointed to {@code HEAD} (or is missing), the method reads the head of the resolved
	 * commit's branch, whereas if the {@code requestedEndCommit} referred to a specific state, it reads
	 * {@code resolvedEndCommit}.
	 */
	public static HistoryAccessOption issueStateAt(@Nullable UnresolvedCommitDescriptor requestedEndCommit,
			CommitDescriptor resolvedEndCommit) {
		// A HEAD request reads the live branch head, so issue changes made after the resolved
		// commit are included.
		if (requestedEndCommit == null || requestedEndCommit.isHead()) {
			return HistoryAccessOption.readHead(resolvedEndCommit.getBranchName());
		}
		return HistoryAccessOption.readCommit(resolvedEndCommit);
	}

	/**
	 * Returns the job's concrete end commit. If the job options hold a {@code resolvedEndCommit}, that one is
	 * returned. Otherwise, the job's end commit ({@code HEAD} if none is set) is resolved.
	 */
	public static CommitDescriptor endCommitOf(ITestSuggestionJobOptions jobOptions,
			ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		CommitDescriptor resolvedEndCommit = jobOptions.getResolvedEndCommit();
		// A stored resolved commit always wins, so repeated calls agree even when HEAD has moved.
		if (resolvedEndCommit != null) {
			return resolvedEndCommit;
		}
		return UnresolvedCommitDescriptorUtils.resolveExact(endDescriptorOf(jobOptions), projectStorageSystem);
	}

	private static UnresolvedCommitDescriptor endDescriptorOf(ITestSuggestionJobOptions jobOptions) {
		// A job without an end commit is treated as HEAD.
		return Objects.requireNonNullElse(jobOptions.getEndCommit(), UnresolvedCommitDescriptor.DEFAULT_HEAD);
	}

	private TestSuggestionEndCommitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
