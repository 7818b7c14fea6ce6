package com.melnevo.index.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Marks the files whose check results are invalid because phase results they depend on changed. The key of an entry
 * is the uniform path of a file; each invalidation changes its value (a counter), so the file shows up in the delta
 * of this index and the {@link CheckProcessor} analyzes it again.
 */
@Index(name = CheckResultInvalidationIndex.INDEX_NAME, valueClasses = Integer.class, options = EStorageOption.BRANCHED)
public class CheckResultInvalidationIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-result-invalidation";

	/** Constructor. */
	public CheckResultInvalidationIndex(IStore store) {
		super(store);
	}

	/** Invalidates the check results of the files. */
	public void invalidate(Collection<String> uniformPaths) throws StorageException {
		List<String> paths = new ArrayList<>(uniformPaths);
		List<byte[]> oldValues = store.getWithStrings(paths);
		PairList<String, byte[]> entries = new PairList<>(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			Integer count = StorageUtils.deserialize(oldValues.get(i));
			entries.add(paths.get(i), StorageUtils.serialize(count == null ? 1 : count + 1));
		}
		store.putWithStrings(entries);
	}
}
