package com.melnevo.index.repository.artifact_store;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/**
 * Result of collecting {@link ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision}s and
 * {@link ArtifactStoreItemData}s.
 *
 * @param integratedRevisions Contains all remote revisions that can be integrated.
 * @param deferredRevisions   Contains all remote revisions that cannot be integrated just yet.
 */
@NullMarked
public record RevisionCollectionResult(
		ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions integratedRevisions,
		ArtifactStoreDeferredRevisionsIndex.DeferredRevisions deferredRevisions
) {

	/**
	 * Creates a new {@link RevisionCollectionResult}.
	 *
	 * @param integratedRevisions Collection of remote Artifact Store items that can be integrated, mapped to their corresponding revision.
	 * @param deferredRevisions   Collection of remote Artifact Store revisions that cannot yet be integrated.
	 */
	public RevisionCollectionResult {
		// Both parts are required; an empty collection object is allowed, but null is not.
		Objects.requireNonNull(integratedRevisions, "integratedRevisions");
		Objects.requireNonNull(deferredRevisions, "deferredRevisions");
	}
}
