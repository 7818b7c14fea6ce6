package com.melnevo.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Stores the {@link SimulinkModelInfo} (model name and ids of all blocks and Stateflow elements) of each Simulink
 * model by uniform path, and finds the models that contain a block id. Since model names are file names, several
 * models may share a name.
 */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { SimulinkModelInfo.class, String.class })
public class SimulinkModelInfoIndex extends SerializationBasedValueIndexBase<Serializable> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-model-info";

	/** Prefix of the keys of model infos, followed by the uniform path. */
	private static final String INFO_PREFIX = "M##";

	/** Prefix of the keys of the name entries, followed by model name, separator and uniform path. */
	private static final String NAME_PREFIX = "N##";

	/** Separates model name and uniform path in name keys. */
	private static final String SEPARATOR = "##";

	/** Constructor. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the infos of the given models. */
	public void setModelInfos(PairList<String, SimulinkModelInfo> pathsAndInfos) throws StorageException {
		removeModelInfos(pathsAndInfos.extractFirstList());
		PairList<String, Serializable> values = new PairList<>();
		for (ImmutablePair<String, SimulinkModelInfo> entry : pathsAndInfos) {
			values.add(INFO_PREFIX + entry.getFirst(), entry.getSecond());
			values.add(NAME_PREFIX + entry.getSecond().getModelName() + SEPARATOR + entry.getFirst(), entry.getFirst());
		}
		setValues(values);
	}

	/** Removes the infos of the given models. */
	public void removeModelInfos(Collection<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			SimulinkModelInfo info = getModelInfo(uniformPath);
			if (info != null) {
				keys.add(INFO_PREFIX + uniformPath);
				keys.add(NAME_PREFIX + info.getModelName() + SEPARATOR + uniformPath);
			}
		}
		removeValues(keys);
	}

	/** Returns the info of the model or {@code null}. */
	public @Nullable SimulinkModelInfo getModelInfo(String uniformPath) throws StorageException {
		return (SimulinkModelInfo) getValue(INFO_PREFIX + uniformPath);
	}

	/** Returns the paths of the models with the given name. */
	public List<String> getUniformPathsForModelName(String modelName) throws StorageException {
		List<String> result = new ArrayList<>();
		for (String key : getKeysStartingWith(NAME_PREFIX + modelName + SEPARATOR)) {
			result.add(key.substring(NAME_PREFIX.length() + modelName.length() + SEPARATOR.length()));
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the paths of the models that contain the block with the given id (whose first part is the model
	 * name); for a model name alone, the paths of the models with that name.
	 */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		String modelName = SimulinkUtils.splitBlockPath(blockId)[0];
		List<String> candidates = getUniformPathsForModelName(modelName);
		if (blockId.equals(modelName)) {
			return candidates;
		}
		List<String> result = new ArrayList<>();
		for (String uniformPath : candidates) {
			SimulinkModelInfo info = getModelInfo(uniformPath);
			if (info != null && Collections.binarySearch(info.getBlockIds(), blockId) >= 0) {
				result.add(uniformPath);
			}
		}
		return result;
	}
}
