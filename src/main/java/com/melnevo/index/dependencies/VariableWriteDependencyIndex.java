package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores which files write which (global) variables, so that reading a variable can be resolved to a dependency on
 * the files writing it. Keys "V##variable" hold the writing files, keys "P##path" the variables a file writes.
 */
@Index(name = VariableWriteDependencyIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ArrayList.class)
public class VariableWriteDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "variable-write-dependencies";

	/** Prefix of keys by variable. */
	private static final String VARIABLE_PREFIX = "V##";

	/** Prefix of keys by file. */
	private static final String PATH_PREFIX = "P##";

	/** Constructor. */
	public VariableWriteDependencyIndex(IStore store) {
		super(store);
	}

	/** Records that the file writes the variables (replacing what was recorded for it before). */
	public void setVariableWrites(String uniformPath, Collection<String> variables) throws StorageException {
		removeVariableWrites(List.of(uniformPath));
		if (variables.isEmpty()) {
			return;
		}
		PairList<String, ArrayList<String>> values = new PairList<>();
		values.add(PATH_PREFIX + uniformPath, new ArrayList<>(new TreeSet<>(variables)));
		for (String variable : new TreeSet<>(variables)) {
			TreeSet<String> writers = new TreeSet<>(getWritingPaths(variable));
			writers.add(uniformPath);
			values.add(VARIABLE_PREFIX + variable, new ArrayList<>(writers));
		}
		setValues(values);
	}

	/** Removes what was recorded for the given files. */
	public void removeVariableWrites(Collection<String> uniformPaths) throws StorageException {
		PairList<String, ArrayList<String>> updates = new PairList<>();
		List<String> removals = new ArrayList<>();
		Map<String, ArrayList<String>> writersByVariable = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			ArrayList<String> variables = getValue(PATH_PREFIX + uniformPath);
			if (variables == null) {
				continue;
			}
			removals.add(PATH_PREFIX + uniformPath);
			for (String variable : variables) {
				ArrayList<String> writers = writersByVariable.get(variable);
				if (writers == null) {
					writers = new ArrayList<>(getWritingPaths(variable));
					writersByVariable.put(variable, writers);
				}
				writers.remove(uniformPath);
			}
		}
		for (Map.Entry<String, ArrayList<String>> entry : writersByVariable.entrySet()) {
			if (entry.getValue().isEmpty()) {
				removals.add(VARIABLE_PREFIX + entry.getKey());
			} else {
				updates.add(VARIABLE_PREFIX + entry.getKey(), entry.getValue());
			}
		}
		removeValues(removals);
		setValues(updates);
	}

	/** Returns the files writing the variable. */
	public List<String> getWritingPaths(String variable) throws StorageException {
		ArrayList<String> writers = getValue(VARIABLE_PREFIX + variable);
		return writers == null ? new ArrayList<>() : writers;
	}

}
