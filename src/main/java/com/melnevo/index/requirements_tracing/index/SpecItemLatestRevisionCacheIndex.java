package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches, per spec item (by internal ID), the timestamp of its latest revision, so the latest state of a spec item
 * can be read without searching its history.
 */
@Index(name = SpecItemLatestRevisionCacheIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class SpecItemLatestRevisionCacheIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-latest-revision-cache";

	/** Constructor. */
	public SpecItemLatestRevisionCacheIndex(IStore store) {
		super(store);
	}
}
