/*
 * Turns each changed key of the phase result delta into the queries it can affect, then
 * invalidates every file recorded as depending on one of them. For each key, it rewrites that
 * file's entries in the inverted index from the currently stored results. It then adds the file's
 * path query, the phase's all-values query and one value query per value returned by that update.
 * Dependent files are looked up only after all keys are processed.
 */
package com.melnevo.index.check;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Inverts the changed phase results of {@link CheckPhaseResultIndex} into the {@link InvertedCheckPhaseResultIndex}
 * and invalidates (in the {@link CheckResultInvalidationIndex}) the check results of all files whose checks queried
 * one of the changed results, as recorded in the {@link CheckPhaseResultDependencyIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CheckPhaseInverter extends ChangeProcessorAnalysisStep {

	/** Delta of the phase results. */
	@DeltaSource(CheckPhaseResultIndex.class)
	private KeyDelta phaseResultDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultDependencyIndex dependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckResultInvalidationIndex invalidationIndex;

	@Override
	public void execute() throws StorageException {
		// A set, so a query reached from several changed keys is looked up only once.
		Set<String> changedQueries = new HashSet<>();
		for (String key : phaseResultDelta.getAllKeysAsStrings()) {
			Pair<String, String> phaseAndPath = CheckPhaseResultIndex.parseKey(key);
			String phaseName = phaseAndPath.getFirst();
			String uniformPath = phaseAndPath.getSecond();
			Set<String> changedValues = invertedResultIndex.updateOccurrencesOfFile(phaseName, uniformPath,
					resultIndex.getResults(phaseName, uniformPath));
			// Added whatever values changed, since any change to the file's results alters what a
			// path query or an all-values query returns.
			changedQueries.add(CheckPhaseResultDependencyIndex.pathQuery(phaseName, uniformPath));
			changedQueries.add(CheckPhaseResultDependencyIndex.allValuesQuery(phaseName));
			for (String value : changedValues) {
				changedQueries.add(CheckPhaseResultDependencyIndex.valueQuery(phaseName, value));
			}
		}

		// A file depending on several changed queries lands here once and is invalidated in a
		// single call.
		Set<String> invalidatedFiles = new HashSet<>();
		for (String query : changedQueries) {
			invalidatedFiles.addAll(dependencyIndex.getDependentFiles(query));
		}
		invalidationIndex.invalidate(invalidatedFiles);
	}
}
