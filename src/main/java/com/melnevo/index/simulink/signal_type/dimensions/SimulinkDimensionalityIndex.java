package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Stores the resolved signal dimensions of each Simulink model by uniform path. */
@Index(name = SimulinkDimensionalityIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = SimulinkResolvedDimensions.class)
public class SimulinkDimensionalityIndex extends SerializationBasedValueIndexBase<SimulinkResolvedDimensions> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-dimensions";

	/** Constructor. */
	public SimulinkDimensionalityIndex(IStore store) {
		super(store);
	}

	/** Returns the resolved dimensions of the model or {@code null}. */
	public @Nullable SimulinkResolvedDimensions getDimensions(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the resolved dimensions of the given models. */
	public void setDimensions(PairList<String, SimulinkResolvedDimensions> dimensions) throws StorageException {
		setValues(dimensions);
	}

	/** Removes the dimensions of the given models. */
	public void removeDimensions(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
