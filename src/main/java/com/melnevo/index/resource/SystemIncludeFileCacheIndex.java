package com.melnevo.index.resource;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches the content of system include files (files in the configured C/C++ system include directories of this
 * machine) by their absolute path, so that they are read from disk only once for all projects. This is only a cache:
 * entries are not rolled back.
 *
 * @see SystemIncludeFileLookup
 */
@Index(name = SystemIncludeFileCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = String.class)
public class SystemIncludeFileCacheIndex extends SerializationBasedValueIndexBase<String> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "system-include-file-cache";

	/** Constructor. */
	public SystemIncludeFileCacheIndex(IStore store) {
		super(store);
	}
}
