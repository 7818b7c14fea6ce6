package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the resolution of revisions to commits for one file system external storage connector. */
@Index(name = FileSystemCommitResolutionCacheIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class FileSystemCommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	/** The placeholder of the index name, which is replaced by the name for the connector. */
	public static final String PLACEHOLDER = "file-system-commit-resolution-cache-placeholder";

	/** Constructor. */
	public FileSystemCommitResolutionCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the given connector. */
	public static String createIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}
}
