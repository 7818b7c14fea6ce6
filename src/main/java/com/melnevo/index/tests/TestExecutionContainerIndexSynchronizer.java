/*
 * Feeds the container synchronization base with changes of the test execution content index.
 * Added, changed and deleted keys come from that index's delta, and content hashes for changed
 * keys are read from the same index, opened read-only.
 */
package com.melnevo.index.tests;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.index.resource.ContainerSynchronizerBase;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the containers of the test execution content index in sync. */
public class TestExecutionContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/**
	 * The delta and the index below name the same content index, so keys taken from the delta can
	 * be looked up in it.
	 */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "test-executions-content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(name = "test-executions-content", mode = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys) throws StorageException {
		return getContentHashes(addedOrChangedKeys, contentIndex);
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return contentDelta.getDeletedKeysAsStrings();
	}
}
