package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the contents of files extracted from S3 archives by their hash. */
@Index(name = S3GlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class S3GlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "s3-global-archive-content";

	/** Constructor. */
	public S3GlobalArchiveContentIndex(IStore store) {
		super(store);
	}
}
