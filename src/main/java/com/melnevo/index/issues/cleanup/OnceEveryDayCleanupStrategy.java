package com.melnevo.index.issues.cleanup;

import java.time.Duration;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Decides that the work items deleted in the tool are cleaned up at most once a day, as finding them requires
 * listing all items of the tool. The time of the last cleanup is kept in the connector's {@link WorkItemCleanupIndex}.
 */
public class OnceEveryDayCleanupStrategy {

	/** The minimum time between two cleanups. */
	private static final Duration CLEANUP_INTERVAL = Duration.ofDays(1);

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCleanupIndex.PLACEHOLDER)
	private WorkItemCleanupIndex cleanupIndex;

	/** Whether a cleanup is due at the given time. */
	public boolean isCleanupDue(long timestamp) throws StorageException {
		return cleanupIndex.getLastCleanupTimestamp()
				.stream().noneMatch(last -> timestamp - last < CLEANUP_INTERVAL.toMillis());
	}

	/** Records that a cleanup took place at the given time. */
	public void markCleanupPerformed(long timestamp) throws StorageException {
		cleanupIndex.setLastCleanupTimestamp(timestamp);
	}
}
