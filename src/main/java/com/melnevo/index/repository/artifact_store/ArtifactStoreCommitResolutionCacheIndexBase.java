package com.melnevo.index.repository.artifact_store;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Caches the commits that revisions of a foreign repository (e.g. an SVN server referenced by the revisions in an
 * artifact store) on a branch were resolved to, so that the foreign repository need not be asked again. There is one
 * index per connector.
 */
public abstract class ArtifactStoreCommitResolutionCacheIndexBase extends ProjectIndexWithDynamicNameBase {

	/** Separates the parts of keys. */
	private static final String SEPARATOR = "\u0000";

	/** Constructor. */
	protected ArtifactStoreCommitResolutionCacheIndexBase(IStore store) {
		super(store);
	}

	/** Returns the cached commit of the revision of the foreign repository on the branch, if any. */
	public @Nullable CommitDescriptor getCommit(String foreignRepositoryIdentifier, String revision, String branchName)
			throws StorageException {
		return StorageUtils.deserialize(store.getWithString(key(foreignRepositoryIdentifier, revision, branchName)));
	}

	/** Caches the commit that the revision of the foreign repository on the branch was resolved to. */
	public void storeCommit(String foreignRepositoryIdentifier, String revision, String branchName,
			CommitDescriptor commit) throws StorageException {
		store.putWithString(key(foreignRepositoryIdentifier, revision, branchName), StorageUtils.serialize(commit));
	}

	private static String key(String foreignRepositoryIdentifier, String revision, String branchName) {
		return foreignRepositoryIdentifier + SEPARATOR + branchName + SEPARATOR + revision;
	}
}
