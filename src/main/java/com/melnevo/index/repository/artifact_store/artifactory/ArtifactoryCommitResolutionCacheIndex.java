package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the resolution of revisions to commits for one Artifactory connector. */
@Index(name = ArtifactoryCommitResolutionCacheIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class ArtifactoryCommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	/** The placeholder of the index name, which is replaced by the name for the connector. */
	public static final String PLACEHOLDER = "artifactory-commit-resolution-cache-placeholder";

	/** Constructor. */
	public ArtifactoryCommitResolutionCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the given connector. */
	public static String createIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}
}
