package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the resolution of revisions to commits for one S3 connector. */
@Index(name = S3CommitResolutionCacheIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class S3CommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	/** The placeholder of the index name, which is replaced by the name for the connector. */
	public static final String PLACEHOLDER = "s3-commit-resolution-cache";

	/** Constructor. */
	public S3CommitResolutionCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the given connector. */
	public static String createIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}
}
