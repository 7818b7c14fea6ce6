package com.melnevo.index.resource;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

/** Stores the propagated signal labels of each Simulink model by uniform path. */
@Index(name = SimulinkSignalLabelIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = SimulinkPropagatedSignalLabels.class)
public class SimulinkSignalLabelIndex extends SerializationBasedValueIndexBase<SimulinkPropagatedSignalLabels> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-signal-labels";

	/** Constructor. */
	public SimulinkSignalLabelIndex(IStore store) {
		super(store);
	}

	/** Returns the signal labels of the model or {@code null}. */
	public @Nullable SimulinkPropagatedSignalLabels getSignalLabels(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the signal labels of the given models. */
	public void setSignalLabels(PairList<String, SimulinkPropagatedSignalLabels> labels) throws StorageException {
		setValues(labels);
	}

	/** Removes the signal labels of the given models. */
	public void removeSignalLabels(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
