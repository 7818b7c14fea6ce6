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
 * Stores which procedures call procedures of which simple names, so that the callers of a changed procedure can be
 * analyzed again. The entries of a calling procedure are keyed by its identifier (starting with the uniform path of
 * its file), those for the lookup of callers by the simple name of the callee.
 */
@Index(name = MethodCallIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MethodCallIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "taint-method-calls";

	/** Separates the parts of keys; starts the keys by callee, which no uniform path starts with. */
	private static final String SEPARATOR = "\u0000";

	/** Constructor. */
	public MethodCallIndex(IStore store) {
		super(store);
	}

	/**
	 * Replaces the calls of the procedures of the files.
	 *
	 * @param calls
	 *            pairs of caller identifier and simple name of a callee.
	 */
	public void setCalls(Collection<String> uniformPaths, PairList<String, String> calls) throws StorageException {
		List<String> obsoleteKeys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			for (String key : getKeysStartingWith(uniformPath + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER)) {
				int separator = key.lastIndexOf(SEPARATOR);
				obsoleteKeys.add(key);
				obsoleteKeys.add(SEPARATOR + key.substring(separator + 1) + SEPARATOR + key.substring(0, separator));
			}
		}
		removeValues(obsoleteKeys);
		PairList<String, String> entries = new PairList<>();
		for (int i = 0; i < calls.size(); i++) {
			String caller = calls.getFirst(i);
			String callee = calls.getSecond(i);
			entries.add(caller + SEPARATOR + callee, caller);
			entries.add(SEPARATOR + callee + SEPARATOR + caller, caller);
		}
		setValues(entries);
	}

	/** Returns the identifiers of the procedures that call procedures of the simple name. */
	public List<String> getCallers(String calleeSimpleName) throws StorageException {
		return getEntriesStartingWith(SEPARATOR + calleeSimpleName + SEPARATOR).extractSecondList();
	}
}
