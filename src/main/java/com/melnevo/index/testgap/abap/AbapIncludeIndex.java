package com.melnevo.index.testgap.abap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/** Stores for ABAP files the uniform paths of the files they include (their outbound includes). */
@Index(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class AbapIncludeIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-includes";

	/** Constructor. */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Returns for each of the files all files it includes directly or indirectly. */
	public SetMap<String, String> getOutboundsTransitive(List<String> uniformPaths) throws StorageException {
		SetMap<String, String> result = new SetMap<>();
		for (String uniformPath : uniformPaths) {
			Set<String> visited = new HashSet<>();
			Deque<String> worklist = new ArrayDeque<>(List.of(uniformPath));
			while (!worklist.isEmpty()) {
				HashSet<String> includes = getValue(worklist.pop());
				if (includes == null) {
					continue;
				}
				for (String include : includes) {
					if (!include.equals(uniformPath) && visited.add(include)) {
						result.add(uniformPath, include);
						worklist.push(include);
					}
				}
			}
		}
		return result;
	}

	/** Replaces the outbound includes of the file. */
	public void setIncludes(String uniformPath, Set<String> includedPaths) throws StorageException {
		setValue(uniformPath, new HashSet<>(includedPaths));
	}

	/** Removes the includes of the files. */
	public void removeIncludes(Collection<String> uniformPaths) throws StorageException {
		removeValues(new ArrayList<>(uniformPaths));
	}
}
