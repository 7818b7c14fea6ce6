package com.melnevo.index.simulink.clones;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Determines the models whose clones must be detected again: the models of systems that gained or lost a fragment
 * hash and the models of all other systems with such a hash. Deleted models are removed.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkCloneChangeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changes of the inverted fragments. */
	@DeltaSource(InvertedSimulinkCloneFragmentIndex.class)
	private KeyDelta delta;

	/** The changes of the models, to find deleted ones. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta modelDelta;

	/** The inverted fragments. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedSimulinkCloneFragmentIndex invertedIndex;

	/** The change marks to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneChangeIndex changeIndex;

	@Override
	public void execute() throws StorageException {
		changeIndex.remove(modelDelta.getDeletedKeysAsStrings());
		Set<String> hashes = new TreeSet<>();
		Set<String> models = new TreeSet<>();
		for (String key : delta.getAllKeysAsStrings()) {
			String[] hashAndRawKey = InvertedSimulinkCloneFragmentIndex.parseHashKey(key);
			if (hashAndRawKey != null) {
				hashes.add(hashAndRawKey[0]);
				models.add(SimulinkCloneFragment.splitRawKey(hashAndRawKey[1]).getFirst());
			}
		}
		for (String hash : hashes) {
			for (String rawKey : invertedIndex.getRawKeysForHash(Long.parseLong(hash))) {
				models.add(SimulinkCloneFragment.splitRawKey(rawKey).getFirst());
			}
		}
		List<String> existingModels = new ArrayList<>(models);
		existingModels.removeAll(modelDelta.getDeletedKeysAsStrings());
		changeIndex.markChanged(existingModels);
	}
}
