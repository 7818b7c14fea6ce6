package com.melnevo.index.issues.cleanup;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Per connector, the time of the last cleanup of work items that were deleted in the tool (see
 * {@link WorkItemCleaner}).
 */
@Index(name = WorkItemCleanupIndex.PLACEHOLDER, options = { EStorageOption.NO_ROLLBACK })
public class WorkItemCleanupIndex implements IProjectIndexWithDynamicName {

	/** The placeholder replaced by the connector's index name. */
	public static final String PLACEHOLDER = "work-item-cleanup-index-placeholder";

	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Long> lastCleanup;

	/** Constructor. */
	public WorkItemCleanupIndex(IStore store) {
		lastCleanup = SimpleCrudIndex.forSingleKey(store, ISerializer.forLong());
	}

	/** Returns the name of the index for the connector with the given identifier. */
	public static String buildIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	/** Returns the time of the last cleanup, if there was one. */
	public OptionalLong getLastCleanupTimestamp() throws StorageException {
		return lastCleanup.get(SimpleCrudIndex.ESingletonKey.INSTANCE).map(OptionalLong::of)
				.orElseGet(OptionalLong::empty);
	}

	/** Sets the time of the last cleanup. */
	public void setLastCleanupTimestamp(long timestamp) throws StorageException {
		lastCleanup.put(SimpleCrudIndex.ESingletonKey.INSTANCE, timestamp);
	}
}
