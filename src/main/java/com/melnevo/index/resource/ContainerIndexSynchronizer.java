/*
 * Supplies the container sync with the "content" deltas of the token element index: added, changed
 * and deleted keys come from the delta, and hashes come from the texts read from the read-only
 * content index.
 */
package com.melnevo.index.resource;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the {@link ContainerIndex} with the {@link TokenElementIndex}.
 */
public class ContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** Index of content deltas in the current ChangeSet. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** Index of existing contents. */
	@IndexAccess.Named(name = "content", mode = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		// Hashes come back in key order; the base class pairs each key with the hash at the same
		// position.
		return getContentHashes(addedOrChangedKeys, contentIndex);
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		// Each key is filed under its parent container.
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		// Each key is removed from its parent container.
		return contentDelta.getDeletedKeysAsStrings();
	}
}
