package com.melnevo.index.simulink.clones;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Marks the Simulink models whose clones may have changed (because fragments of them or of their clone partners
 * changed). Each mark increments a counter per model, so every marking is a change of this index that the clone
 * detection reacts to.
 */
@Index(name = SimulinkCloneChangeIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = Long.class)
public class SimulinkCloneChangeIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-clone-changes";

	/** Constructor. */
	public SimulinkCloneChangeIndex(IStore store) {
		super(store);
	}

	/** Marks the models as changed. */
	public void markChanged(Collection<String> uniformPaths) throws StorageException {
		PairList<String, Long> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			Long counter = getValue(uniformPath);
			values.add(uniformPath, counter == null ? 1L : counter + 1);
		}
		setValues(values);
	}

	/** Removes the marks of deleted models. */
	public void remove(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
