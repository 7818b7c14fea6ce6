package com.melnevo.index.simulink.signal_type;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * Stores the resolved signal data types of each Simulink model by uniform path. For libraries, the types are those
 * resolved for the model itself, merged with the types resolved for its usages (the "conflated" types).
 */
@Index(name = SimulinkOutputDataTypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = SimulinkResolvedDataTypes.class)
public class SimulinkOutputDataTypeIndex extends SerializationBasedValueIndexBase<SimulinkResolvedDataTypes> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-output-data-types";

	/** Constructor. */
	public SimulinkOutputDataTypeIndex(IStore store) {
		super(store);
	}

	/** Returns the resolved types of the model or {@code null}. */
	public @Nullable SimulinkResolvedDataTypes getResolvedDataTypes(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the resolved types of the model or {@code null}. */
	public @Nullable SimulinkResolvedDataTypes getValue(UniformPath uniformPath) throws StorageException {
		return getResolvedDataTypes(uniformPath.toString());
	}

	/** Stores the resolved types of the given models. */
	public void setResolvedDataTypes(PairList<String, SimulinkResolvedDataTypes> dataTypes) throws StorageException {
		setValues(dataTypes);
	}

	/** Removes the types of the given models. */
	public void removeResolvedDataTypes(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
