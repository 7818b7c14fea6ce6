package com.melnevo.index.repository;

import org.solmerio.engine.index.repository.RepositoryChangeIndex;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A step that processes repository changes.
 */
public abstract class RepositoryChangesProcessorBase extends ContentUpdaterAnalysisStep {

	/** Repository change index. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	protected RepositoryChangeIndex changeIndex;

	/** The delta of the change index. */
	@DeltaSource.Dynamic(RepositoryChangeIndex.class)
	protected KeyDelta changeDelta;

	@Override
	public void execute() throws SolmeRioException, RepositoryException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(
				changeDelta.getAddedOrChangedKeysAsStrings());
		// The delta has no added or changed keys, so there is nothing to process.
		if (pathAndRevisions.isEmpty()) {
			return;
		}
		List<RepositoryChangeEntry> allEntries = changeIndex.getEntriesForCommit(getSchedulingCommit());

		// A single key starting with the dummy path means an empty commit. It is passed on with
		// empty lists and containsFirstPath true, so subclasses still see the commit once.
		if (pathAndRevisions.size() == 1 && pathAndRevisions.getFirst()
				.startsWith(RepositoryChangeSetCalculator.EMPTY_CHANGES_DUMMY_PATH.toString())) {
			processChangedEntries(new ArrayList<>(), new ArrayList<>(), true);

		} else {
			// The smallest path of the whole commit serves as a marker. Only the batch containing
			// it reports true, so per-commit work can run exactly once across several batches.
			UniformPath firstPath = allEntries.stream()
					.map(RepositoryChangeEntry::getRepositoryPath).min(Comparator.naturalOrder())
					.orElseThrow(() -> new SolmeRioException("Expected non-empty set of changed paths!"));
			List<RepositoryChangeEntry> entries = changeIndex
					.getEntries(pathAndRevisions, false);
			boolean entriesContainsFirstPath = entries.stream()
					.map(RepositoryChangeEntry::getRepositoryPath)
					.anyMatch(firstPath::equals);
			processChangedEntries(entries, allEntries, entriesContainsFirstPath);
		}
	}

	/** This step is rescheduled if an error occurs. */
	public boolean shouldRescheduleOnError() {
		return true;
	}

	/**
	 * Processes a number of entries of the repository changes index.
	 *
	 * @param entries           the changed entries to process
	 * @param allEntries        all entries of the scheduling commit
	 * @param containsFirstPath whether the changed entries contain the smallest path of the scheduling commit
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, boolean containsFirstPath)
			throws SolmeRioException, RepositoryException;
}
