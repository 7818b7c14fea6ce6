package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for storing deltas for the content index to derive which things need
 * to be reindexed.
 */
@Index(name = TypeDeltaIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeDeltaIndex extends StringIndex implements IProjectIndex {

	/** Name of index. */
	public static final String INDEX_NAME = "types-delta";

	/** Constructor */
	public TypeDeltaIndex(IStore store) {
		// Stores one string per uniform path; the synchronizer writes the content digest here for
		// each file whose types were extracted.
		super(store);
	}

	/** Stores the content digests of the given paths. */
	public void setEntries(PairList<String, String> digestsByPath) throws StorageException {
		setValues(digestsByPath);
	}

	/** Removes the entries of the given paths. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
