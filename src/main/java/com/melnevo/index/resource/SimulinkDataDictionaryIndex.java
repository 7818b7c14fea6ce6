package com.melnevo.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/** Stores the parsed Simulink data dictionaries (.sldd) by uniform path. */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = SimulinkDataDictionary.class)
public class SimulinkDataDictionaryIndex extends SerializationBasedValueIndexBase<SimulinkDataDictionary> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-data-dictionaries";

	/** Constructor. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/** Stores the given dictionaries. */
	public void setDataDictionaries(PairList<String, SimulinkDataDictionary> dictionaries) throws StorageException {
		setValues(dictionaries);
	}

	/** Removes the dictionaries with the given paths. */
	public void removeDataDictionaries(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the dictionary with the given path or {@code null}. */
	public @Nullable SimulinkDataDictionary getDataDictionaryByUniformPath(String uniformPath)
			throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the dictionaries whose file has the given name (e.g. "types.sldd"). */
	public List<SimulinkDataDictionary> getDataDictionariesByFileName(String fileName) throws StorageException {
		List<SimulinkDataDictionary> result = new ArrayList<>();
		for (ImmutablePair<String, SimulinkDataDictionary> entry : getAllEntries()) {
			if (UniformPathUtils.getElementName(entry.getFirst()).equalsIgnoreCase(fileName)) {
				result.add(entry.getSecond());
			}
		}
		return result;
	}

	/** Returns the elements of the bus with the given name over all dictionaries; empty if no bus is known. */
	public List<ShallowSimulinkBusElement> getSignalsOnBus(String busName) throws StorageException {
		List<ShallowSimulinkBusElement> result = new ArrayList<>();
		for (ImmutablePair<String, SimulinkDataDictionary> entry : getAllEntries()) {
			entry.getSecond().getEntry(busName, SimulinkBus.class).ifPresent(bus -> {
				for (SimulinkBusElement element : bus.getElements()) {
					ShallowSimulinkBusElement shallowElement = new ShallowSimulinkBusElement(element.getName(),
							element.getDataType());
					if (!result.contains(shallowElement)) {
						result.add(shallowElement);
					}
				}
			});
		}
		return result;
	}

	/**
	 * An element of a bus, described by names only; elements of different buses with the same name and type are
	 * the same signal.
	 *
	 * @param busElementName
	 *            the name of the element
	 * @param dataType
	 *            the data type of the element
	 */
	public record ShallowSimulinkBusElement(String busElementName, String dataType)
			implements Serializable {
	}
}
