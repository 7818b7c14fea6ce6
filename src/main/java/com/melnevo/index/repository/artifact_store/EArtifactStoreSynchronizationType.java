package com.melnevo.index.repository.artifact_store;

/**
 * Enumerates the different types of synchronizations with the Artifact Store.
 */
public enum EArtifactStoreSynchronizationType {
	/** A full synchronization was performed, i.e. all keys in the store were read. */
	FULL,
	/**
	 * Only the delta could be fetched on incremental scan, i.e. only newly added keys were read. It does not contain
	 * {@link com.melnevo.index.repository.api.IncrementalUpdateKey#hasRemovedArchives()} info
	 */
	INCREMENTAL,
	/**
	 * The time range should be synchronized without having a time range.
	 */
	TIME_RANGE,
	/** No synchronization needed. */
	NONE
}
