package com.melnevo.index.dependencies.simulink;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

import com.melnevo.index.resource.SimulinkDataDictionaryIndex;

/**
 * Loads the data dictionaries a model uses: the dictionary named in the model's "DataDictionary" parameter and,
 * transitively, the dictionaries it references. Loaded dictionaries are cached by file name.
 */
public class DataDictionaryLoader {

	/** The index holding the dictionaries. */
	private final SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** The dictionaries by file name. */
	private final Map<String, List<SimulinkDataDictionary>> dictionariesByFileName = new HashMap<>();

	/** Constructor. */
	public DataDictionaryLoader(SimulinkDataDictionaryIndex dataDictionaryIndex) {
		this.dataDictionaryIndex = dataDictionaryIndex;
	}

	/**
	 * Returns the dictionaries the model uses, sorted breadth-first: the model's dictionary first, then the
	 * dictionaries it references, and so on. Each dictionary is contained once.
	 */
	public List<SimulinkDataDictionary> getReferencedDataDictionariesSorted(SimulinkModel model)
			throws StorageException {
		String dictionaryName = model.getParameter("DataDictionary");
		if (StringUtils.isEmpty(dictionaryName)) {
			return new ArrayList<>();
		}
		Set<SimulinkDataDictionary> result = new LinkedHashSet<>();
		Set<String> visitedNames = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>();
		pending.add(dictionaryName.trim());
		while (!pending.isEmpty()) {
			String name = pending.poll();
			if (!visitedNames.add(name.toLowerCase())) {
				continue;
			}
			for (SimulinkDataDictionary dictionary : loadByFileName(name)) {
				result.add(dictionary);
				pending.addAll(dictionary.getReferencedDataDictionaries());
			}
		}
		return new ArrayList<>(result);
	}

	private List<SimulinkDataDictionary> loadByFileName(String fileName) throws StorageException {
		String key = fileName.toLowerCase();
		List<SimulinkDataDictionary> dictionaries = dictionariesByFileName.get(key);
		if (dictionaries == null) {
			dictionaries = dataDictionaryIndex.getDataDictionariesByFileName(fileName);
			dictionariesByFileName.put(key, dictionaries);
		}
		return dictionaries;
	}
}
