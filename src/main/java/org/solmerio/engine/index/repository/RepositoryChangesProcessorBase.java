package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.index.repository.RepositoryChangeEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for steps that process changes (deltas) in the index of
 * {@link RepositoryChangeEntry}s.
 */
public abstract class RepositoryChangesProcessorBase extends AnalysisStepBase {

	/** The change index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "single-repositorychanges")
	protected RepositoryChangeIndex changeIndex;

	/** The delta. */
	@DeltaSource(value = RepositoryChangeIndex.class, indexName = "single-repositorychanges")
	protected KeyDelta changeDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException, RepositoryException {
		// Only added or changed keys are considered; removed keys never reach the subclasses.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta
						.getAddedOrChangedKeysAsStrings());
		// Subclasses are not called at all when the delta holds no added or changed entries.
		if (pathAndRevisions.isEmpty()) {
			// there are no changed or added files for this commit
			return;
		}

		// The entries of the whole scheduling commit are loaded, because the delta may cover only
		// part of that commit.
		List<RepositoryChangeEntry> allEntries = changeIndex
				.getEntriesForCommit(getSchedulingCommit());

		// check whether we got an "empty" change
		if (pathAndRevisions.size() == 1
				&& pathAndRevisions.get(0).startsWith("###empty###")) {
			// process for the empty commit
			processChangedEntries(new ArrayList<>(), new ArrayList<>(), true);
		} else {
			// This is the lexicographically smallest path over the whole commit. A commit without
			// entries, despite a non-empty delta, fails the step.
			UniformPath firstPath = allEntries.stream()
					.map(RepositoryChangeEntry::getRepositoryPath)
					.min(Comparator.naturalOrder())
					.orElseThrow(() -> new SolmeRioException(
							"Expected non-empty set of changed paths!"));

			List<RepositoryChangeEntry> entries = changeIndex.getEntries(
					pathAndRevisions, false);
			// Only the invocation whose entries include this first path gets true.
			boolean entriesContainsFirstPath = entries.stream()
					.map(RepositoryChangeEntry::getRepositoryPath)
					.anyMatch(path -> path.equals(firstPath));

			// process for regular commit
			processChangedEntries(entries, allEntries, entriesContainsFirstPath);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError(Throwable t) {
		// Every error, of any type, leads to rescheduling.
		return true;
	}

	/**
	 * Implemented by sub classes to update the data structures based upon the
	 * changed entries.
	 *
	 * @param changedEntries
	 *            The changed entries as scheduled for this invocation.
	 * @param allCommitEntries
	 *            the entries of the current commit.
	 * @param containsFirstPath
	 *            {@code true} if the {@code changedEntries} contain the
	 *            lexicographically first path of the current commit
	 */
	protected abstract void processChangedEntries(
			List<RepositoryChangeEntry> changedEntries,
			List<RepositoryChangeEntry> allCommitEntries,
			boolean containsFirstPath) throws SolmeRioException,
			RepositoryException;
}
