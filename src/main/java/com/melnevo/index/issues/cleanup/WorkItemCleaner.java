package com.melnevo.index.issues.cleanup;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Finds the stored work items that no longer exist in the tool, so they can be deleted.
 */
public class WorkItemCleaner<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IWorkItemChangeSynchronizerStrategy<T> strategy;

	private final OnceEveryDayCleanupStrategy cleanupStrategy;

	/** Constructor. */
	public WorkItemCleaner(IWorkItemChangeSynchronizerStrategy<T> strategy,
			OnceEveryDayCleanupStrategy cleanupStrategy) {
		this.strategy = strategy;
		this.cleanupStrategy = cleanupStrategy;
	}

	/**
	 * If a cleanup is due, returns the stored work items whose external IDs are not among those the tool still has,
	 * each with the given time as deletion time; else an empty map.
	 *
	 * @param importStart
	 *            the start of the current import, used as the deletion time
	 * @param existingExternalIds
	 *            supplies the external IDs of all items the tool (still) has
	 */
	public Map<MelnevoIssueId, Long> performCleanupIfNecessary(long importStart,
			SupplierWithException<Set<String>, ? extends Exception> existingExternalIds)
			throws BugTrackerException, StorageException {
		if (!cleanupStrategy.isCleanupDue(importStart)) {
			return Collections.emptyMap();
		}
		Set<String> existing;
		try {
			existing = existingExternalIds.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof BugTrackerException bugTrackerException) {
				throw bugTrackerException;
			}
			if (e instanceof StorageException storageException) {
				throw storageException;
			}
			throw new BugTrackerException("Could not determine the existing work items: " + e.getMessage(), e);
		}
		Map<MelnevoIssueId, Long> deletions = new HashMap<>();
		for (MelnevoIssueId id : strategy.getAllKnownIds()) {
			if (!existing.contains(id.getExternalId())) {
				deletions.put(id, importStart);
			}
		}
		LOGGER.debug("Cleanup found {} deleted work items", deletions.size());
		cleanupStrategy.markCleanupPerformed(importStart);
		return deletions;
	}
}
