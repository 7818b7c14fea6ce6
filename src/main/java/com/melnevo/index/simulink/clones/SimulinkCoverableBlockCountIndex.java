package com.melnevo.index.simulink.clones;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the number of non-trivial blocks (which clone detection considers) of each Simulink model. */
@Index(name = SimulinkCoverableBlockCountIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = Integer.class)
public class SimulinkCoverableBlockCountIndex extends SerializationBasedValueIndexBase<Integer> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-coverable-block-counts";

	/** Constructor. */
	public SimulinkCoverableBlockCountIndex(IStore store) {
		super(store);
	}

	/** Stores the counts of the given models. */
	public void setBlockCounts(PairList<String, Integer> counts) throws StorageException {
		setValues(counts);
	}

	/** Removes the counts of the given models. */
	public void removeBlockCounts(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the count of the model or {@code null}. */
	public @Nullable Integer getBlockCount(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}
}
