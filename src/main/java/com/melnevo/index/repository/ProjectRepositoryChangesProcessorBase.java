package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;

/**
 * A project-wide step that processes the changes of all connectors: the changed entries of the
 * {@link ProjectRepositoryChangeIndex}, which the content updaters fill, where a {@link RepositoryChangesProcessorBase}
 * reads the change index of one connector.
 */
public abstract class ProjectRepositoryChangesProcessorBase extends ContentUpdaterAnalysisStep {

	/** The changes of all connectors. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected ProjectRepositoryChangeIndex changeIndex;

	/** The delta of the change index. */
	@DeltaSource(ProjectRepositoryChangeIndex.class)
	protected KeyDelta changeDelta;

	@Override
	public void execute() throws SolmeRioException, RepositoryException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(
				changeDelta.getAddedOrChangedKeysAsStrings());
		if (pathAndRevisions.isEmpty()) {
			return;
		}
		if (pathAndRevisions.size() == 1 && pathAndRevisions.getFirst()
				.startsWith(RepositoryChangeSetCalculator.EMPTY_CHANGES_DUMMY_PATH.toString())) {
			processChangedEntries(new ArrayList<>());
			return;
		}
		processChangedEntries(changeIndex.getEntries(pathAndRevisions, false));
	}

	/** This step is rescheduled if an error occurs. */
	public boolean shouldRescheduleOnError() {
		return true;
	}

	/** Processes the changed entries of the scheduling commit. */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> entries)
			throws SolmeRioException, RepositoryException;
}
