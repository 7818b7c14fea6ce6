package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the contents of files extracted from Artifactory archives by their hash. */
@Index(name = ArtifactoryGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryGlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "artifactory-global-archive-content";

	/** Constructor. */
	public ArtifactoryGlobalArchiveContentIndex(IStore store) {
		super(store);
	}
}
