/*
 * Keeps a project's "Start Revision" baseline in step with analysis progress. Each completed
 * revision leads, through reportCompletedRevision, to opening the project's BaselineIndex and
 * deciding whether to recompute. The baseline timestamp comes from the first code commit on the
 * default branch, read from MetaIndex and FirstCodeCommitIndex. It is shifted forward when the
 * repository log marks that commit as an import. Storage and runtime failures are logged and never
 * reach the progress listener's caller.
 */
package com.melnevo.index.baseline;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Optional;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Creates the "Start Revision" baseline based on the first code commit on the project's default branch.
 * It listens to analysis progress events.
 * The baseline is stored within the project.
 */
public class StartRevisionBaselineCreator implements IProjectAnalysisProgressListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * BaselineIndex.copyWithoutStartRevision compares against this exact name to leave the
	 * generated baseline out of copies, so both places depend on it staying the same.
	 */
	public static final String START_REVISION_BASELINE_NAME = "Start Revision";

	/** Creates or updates the "Start Revision" baseline after a commit is processed. */
	public void reportCompletedRevision(EAnalysisState analysisState, CommitDescriptor completedCommit,
			@Nullable ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId) {
		// Without a storage system there is no index to write to, so the event is ignored without
		// logging.
		if (projectStorageSystem == null) {
			return;
		}
		// RuntimeException is caught together with StorageException so that a failed baseline
		// computation never aborts the analysis that reported the revision.
		try {
			createOrUpdateStartRevisionBaseline(analysisState, projectStorageSystem, primaryProjectId);
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Failed to create '{}' baseline for project {}", START_REVISION_BASELINE_NAME,
					primaryProjectId, e);
		}
	}

	private static void createOrUpdateStartRevisionBaseline(EAnalysisState analysisState,
			ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId) throws StorageException {
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		boolean isInitialAnalysis = analysisState == EAnalysisState.INITIAL_ANALYSIS;
		// During the initial analysis the baseline is always recomputed; otherwise an existing one is kept.
		if (!isInitialAnalysis && baselineIndex.getBaseline(START_REVISION_BASELINE_NAME) != null) {
			return;
		}

		BaselineInfo baseline = computeStartRevisionBaseline(projectStorageSystem, primaryProjectId);
		// A null result means there is no default branch or no first code commit. Outside the
		// initial analysis, reaching here means no baseline was stored, so there is nothing to
		// remove.
		if (baseline == null) {
			if (isInitialAnalysis) {
				baselineIndex.removeBaseline(START_REVISION_BASELINE_NAME);
			}
			return;
		}

		// Setting the value replaces any baseline stored under the same name, which is how the
		// initial analysis refreshes it.
		baselineIndex.setBaseline(START_REVISION_BASELINE_NAME, baseline);
		LOGGER.info("Created '{}' baseline at timestamp {} for project {}", START_REVISION_BASELINE_NAME,
				baseline.getTimestamp(), primaryProjectId);
	}

	/** Computes the baseline information for the "Start Revision" baseline. */
	private static @Nullable BaselineInfo computeStartRevisionBaseline(ProjectStorageSystem projectStorageSystem,
			@Nullable PublicProjectId primaryProjectId)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		Optional<String> defaultBranch = metaIndex.getDefaultBranchNameIfExists();

		if (defaultBranch.isEmpty()) {
			LOGGER.error("Default branch not yet set for project {}, skipping '{}' baseline creation",
					primaryProjectId, START_REVISION_BASELINE_NAME);
			return null;
		}

		FirstCodeCommitIndex firstCodeCommitIndex = projectStorageSystem.openProjectIndex(FirstCodeCommitIndex.class,
				null);
		OptionalLong firstCodeTimestamp = firstCodeCommitIndex.getFirstCodeTimestamp(defaultBranch.get());

		if (firstCodeTimestamp.isEmpty()) {
			LOGGER.warn("No commits found on default branch '{}' for project {}, skipping '{}' baseline creation",
					defaultBranch.get(), primaryProjectId, START_REVISION_BASELINE_NAME);
			return null;
		}

		// The descriptor pairs the default branch with the first code timestamp and serves as the
		// lookup key for the repository log entry.
		CommitDescriptor oldestCommit = new CommitDescriptor(defaultBranch.get(), firstCodeTimestamp.getAsLong());

		// For a Melnevo import commit, the baseline is placed one second after the commit.
		long baselineTimestamp = oldestCommit.getTimestamp();
		if (isMelnevoImportCommit(projectStorageSystem, oldestCommit)) {
			// Timestamps are in milliseconds, so a first commit at 1,700,000 gives a baseline at
			// 1,701,000.
			baselineTimestamp += 1000;
		}

		return new BaselineInfo(START_REVISION_BASELINE_NAME,
				"Automatically created at project start",
				baselineTimestamp,
				null);
	}

	/** Checks if the given commit is a Melnevo import commit. */
	private static boolean isMelnevoImportCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
			throws StorageException {
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(commit);
		// A commit with no log entry is treated as an ordinary commit, and the timestamp is left
		// unshifted.
		if (logEntry == null) {
			return false;
		}

		RepositoryLogEntry primaryEntry = logEntry.getPrimaryEntry();
		// The prefix check is case-sensitive and applies only to the primary entry's message. A
		// null entry or a null message counts as not an import.
		return primaryEntry != null &&
				primaryEntry.getMessage() != null &&
				primaryEntry.getMessage().startsWith("Melnevo import");
	}
}
