/*
 * Keeps the directory structure of the process artifacts in line with the "process-artifacts"
 * content index. The base class receives the added or changed keys and the deleted keys from that
 * index's delta, and the content hashes read from the same index for the added or changed keys.
 */
package com.melnevo.index.resource;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

/** Synchronizes the directory structure of the process artifacts with their content ("process-artifacts"). */
public class ProcessArtifactContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** The changes of the process artifacts. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "process-artifacts")
	private KeyDelta artifactDelta;

	/** The process artifacts. */
	@IndexAccess.Named(name = "process-artifacts", mode = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex artifactIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		return getContentHashes(addedOrChangedKeys, artifactIndex);
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		// The added or changed keys and the deleted keys both come from one delta, so they
		// describe the same set of changes.
		return artifactDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return artifactDelta.getDeletedKeysAsStrings();
	}
}
