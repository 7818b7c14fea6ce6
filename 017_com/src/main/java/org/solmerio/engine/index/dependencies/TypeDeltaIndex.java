package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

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

}
