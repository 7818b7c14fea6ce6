package com.melnevo.index.simulink.clones;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Keeps the {@link InvertedSimulinkCloneFragmentIndex} in line with the {@link SimulinkCloneFragmentIndex}: for each
 * changed system, its fragment hashes are replaced.
 */
public class SimulinkCloneFragmentInverter extends ChangeProcessorAnalysisStep {

	/** The changes of the fragments (keys are raw keys of systems). */
	@DeltaSource(SimulinkCloneFragmentIndex.class)
	private KeyDelta delta;

	/** The fragments. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The inverted index to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedSimulinkCloneFragmentIndex invertedIndex;

	@Override
	public void execute() throws StorageException {
		invertedIndex.removeRawKeys(delta.getDeletedKeysAsStrings());
		Set<String> models = new LinkedHashSet<>();
		for (String rawKey : delta.getAddedOrChangedKeysAsStrings()) {
			models.add(SimulinkCloneFragment.splitRawKey(rawKey).getFirst());
		}
		for (String model : models) {
			PairList<String, List<SimulinkCloneFragment>> systems = fragmentIndex.getFragmentsForUniformPath(model);
			for (int i = 0; i < systems.size(); i++) {
				Set<Long> hashes = new HashSet<>();
				for (SimulinkCloneFragment fragment : systems.getSecond(i)) {
					hashes.add(fragment.getHash());
				}
				invertedIndex.setFragmentHashes(SimulinkCloneFragment.buildRawKey(model, systems.getFirst(i)), hashes);
			}
		}
	}

}
