package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

/**
 * Stores the procedures of the ABAP files by their identifier (which starts with the uniform path of their file) and,
 * for the resolution of calls, by their simple name.
 */
@Index(name = MethodIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MethodIndex extends SerializationBasedValueIndexBase<MethodInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "taint-methods";

	/** Starts the keys by name, which no uniform path starts with. */
	private static final String NAME_KEY_PREFIX = "\u0000";

	/** Constructor. */
	public MethodIndex(IStore store) {
		super(store);
	}

	/** Replaces the procedures of the files by the given ones. */
	public void setMethods(Collection<String> uniformPaths, Collection<MethodInfo> methods) throws StorageException {
		List<String> obsoleteKeys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// The stored keys are removed, which stay valid when the form of the identifier changes.
			PairList<String, MethodInfo> stored = getEntriesStartingWith(
					uniformPath + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER);
			for (int i = 0; i < stored.size(); i++) {
				obsoleteKeys.add(stored.getFirst(i));
				obsoleteKeys.add(nameKey(stored.getSecond(i).getSimpleName(), stored.getFirst(i)));
			}
		}
		removeValues(obsoleteKeys);
		PairList<String, MethodInfo> entries = new PairList<>();
		for (MethodInfo method : methods) {
			entries.add(method.getIdentifier(), method);
			entries.add(nameKey(method.getSimpleName(), method.getIdentifier()), method);
		}
		setValues(entries);
	}

	/** Returns the procedures of the file. */
	public List<MethodInfo> getMethodsOfFile(String uniformPath) throws StorageException {
		return getEntriesStartingWith(uniformPath + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER)
				.extractSecondList();
	}

	/** Returns the procedures callers name by the simple name (see {@link MethodInfo#getSimpleName()}). */
	public List<MethodInfo> getMethodsBySimpleName(String simpleName) throws StorageException {
		return getEntriesStartingWith(NAME_KEY_PREFIX + simpleName + NAME_KEY_PREFIX).extractSecondList();
	}

	private static String nameKey(String simpleName, String identifier) {
		return NAME_KEY_PREFIX + simpleName + NAME_KEY_PREFIX + identifier;
	}
}
