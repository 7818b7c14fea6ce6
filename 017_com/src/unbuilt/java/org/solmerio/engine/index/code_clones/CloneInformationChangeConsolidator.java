/*
 * Mirrors the pre-change index's key delta into the change index: keys deleted there are removed
 * here, and each added or changed key is stored with the scheduling commit's timestamp. Removals
 * run before insertions, and each index write is skipped when it has nothing to write.
 */
package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes our {@link CloneInformationChangeIndex} with the
 * {@link CloneInformationPreChangeIndex}. Inserts the scheduling commit's
 * timestamp for added or changed elements and removes deleted elements.
 */
public class CloneInformationChangeConsolidator extends AnalysisStepBase {

	@DeltaSource(CloneInformationPreChangeIndex.class)
	private KeyDelta preChangeDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneInformationPreChangeIndex unusedPreChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneInformationChangeIndex changeIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (!preChangeDelta.getDeletedKeys().isEmpty()) {
			changeIndex.removeValues(preChangeDelta.getDeletedKeysAsStrings());
		}

		PairList<String, Long> values = new PairList<>();
		// Every added or changed key gets the same value, the scheduling commit's timestamp; for
		// example, three changed keys yield three pairs that share one timestamp.
		for (String key : preChangeDelta.getAddedOrChangedKeysAsStrings()) {
			values.add(key, getSchedulingCommit().getTimestamp());
		}
		if (!values.isEmpty()) {
			changeIndex.setValues(values);
		}
	}
}
