/*
 * Rebuilds a project's storage partition for reanalysis: execute marks the project invalid,
 * deletes every store except _meta and those the schema marks with the BACKUP option, and clears
 * the project's caches. If the raw storage provider reports store removal as cheap, the stores are
 * removed one by one in place. Otherwise the kept stores are copied into a temporary partition,
 * the whole project partition is removed and reopened, and the kept stores are copied back. Locks
 * named after the project guard the temporary and project partitions. If the partition path fails,
 * _meta is copied back from the temporary partition before the error is rethrown.
 */
package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Trigger to reanalyze a project. */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix used for the temporary partition. */
	public static final String TEMPORARY_STORAGE_PREFIX = "re_analyze_temp_partition_";

	/** Prefix to create locks for the storage partition that contains the project. */
	public static final String PROJECT_STORE_LOCK_PREFIX = "re_analyze_project_store_";

	/** Prefix used to restrict access to the temporary partition. */
	public static final String TEMPORARY_STORE_LOCK_PREFIX = "re_analyze_temp_store_";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		IStorageSystemProvider rawStorageSystemProvider = indexLayer.getRawStorageSystemProvider();

		IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());
		// The schema is loaded before anything is deleted, so its entry names and options describe
		// the stores as they were before reanalysis.
		IndexSchema schema = IndexSchema.load(partition);

		// The project is flagged invalid before any store is touched, so the half-deleted state is
		// already marked as such while it exists.
		DeleteProjectTrigger.markProjectAsInvalid(jobDescriptor.getProjectName(), messageBroker);

		Optional<RemovalCostCapability> removalCostCapability = rawStorageSystemProvider
				.getCapability(RemovalCostCapability.class);
		// Without the capability, or when removal is not cheap, the whole-partition approach is
		// used.
		if (removalCostCapability.isPresent() && removalCostCapability.get().isStoreRemovalCheap()) {
			reanalyzeUsingStoreDelete(partition, schema);
			invalidateCaches();
		} else {
			try {
				reanalyzeUsingPartitionDelete(rawStorageSystemProvider, partition, schema);
			} catch (Throwable t) {
				// restore meta index from the temporary partition
				restoreMetaIndex(rawStorageSystemProvider);
				// After _meta is restored, the original failure still propagates, so the trigger's
				// error handling and rescheduling still apply.
				throw t;
			} finally {
				// Caches are cleared on success and on failure alike, because either way the
				// stored data may no longer match what was cached.
				invalidateCaches();
			}
		}
	}

	/** Cleans all caches for this project. */
	private void invalidateCaches() {
		indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()).invalidateCaches();
	}

	/** Re-analyze using the store delete approach. */
	private static void reanalyzeUsingStoreDelete(IStorageSystem partition, IndexSchema schema)
			throws StorageException {

		// Each schema entry is either kept or removed, and the schema object itself is never
		// changed.
		for (String storeName : schema.getEntryNames()) {

			if (isBackupedOrMetaStore(storeName, schema)) {
				continue;
			}

			partition.removeStore(storeName);
		}
	}

	/** Make sure that _meta is restored even on a failure in the middle. */
	private void restoreMetaIndex(IStorageSystemProvider rawStorageSystemProvider) {
		// Restore errors are only logged, so they cannot replace the exception that execute
		// rethrows.
		try {
			IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());
			IStorageSystem tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());

			// Only _meta is restored here, even though other backed-up stores may also sit in the
			// temporary partition.
			StorageUtils.copyStore(tmpPartition.openStore("_meta"), partition.openStore("_meta"));
		} catch (StorageException e) {
			LOGGER.error("Could not restore meta index: " + e.getMessage(), e);
		}
	}

	/** Re-analyze using the partition delete approach. */
	private void reanalyzeUsingPartitionDelete(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem partition, IndexSchema schema) throws StorageException {
		List<String> backupedStoreNames = new ArrayList<>();

		// The temporary partition is locked only while it is being filled, then unlocked so that
		// overwriteProjectStorageWithTmpPartition can lock it again later.
		Lock tempPartitionLock = lockProvider.obtainLock(TEMPORARY_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		tempPartitionLock.lock();
		IStorageSystem tmpPartition;
		try {
			tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());

			// Unlike the store delete path, this loop copies the kept stores, _meta included, to
			// the temporary partition and remembers their names for copying back.
			for (String storeName : schema.getEntryNames()) {

				if (isBackupedOrMetaStore(storeName, schema)) {
					// hold _meta partition as well in case restore gets necessary
					StorageUtils.copyStore(partition.openStore(storeName), tmpPartition.openStore(storeName));
					backupedStoreNames.add(storeName);
				}
			}
		} finally {
			tempPartitionLock.unlock();
		}

		// The partition passed in is not used after this point, because the project partition is
		// removed and opened again under its own lock.
		overwriteProjectStorageWithTmpPartition(rawStorageSystemProvider, tmpPartition, backupedStoreNames,
				tempPartitionLock);
	}

	/** Returns <code>true</code> iff the store uses option backup or is the _meta store. */
	private static boolean isBackupedOrMetaStore(String storeName, IndexSchema schema) {
		// "_meta" is kept whatever its options are; any other store is kept only if the schema
		// gives it the BACKUP option.
		return storeName.equals("_meta") || schema.isStoreUsingOption(storeName, EStorageOption.BACKUP);
	}

	/** Returns the partition name of the newly created temporary partition. */
	private String getTempPartitionName() {
		// For example, project "foo" gives "re_analyze_temp_partition_foo", so each project gets
		// its own temporary partition.
		return TEMPORARY_STORAGE_PREFIX + jobDescriptor.getProjectName();
	}

	/** Overwrites project partition with temporary partition. */
	private void overwriteProjectStorageWithTmpPartition(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem tmpPartition,
			List<String> backupedStoreNames, Lock tempPartitionLock) throws StorageException {
		Lock projectPartitionLock = lockProvider
				.obtainLock(PROJECT_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		projectPartitionLock.lock();
		try {
			// Removing the partition drops every store at once; opening it again under the same
			// name gives the partition into which the saved stores are copied back.
			rawStorageSystemProvider.removeStorageSystem(jobDescriptor.getProjectName());
			IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName());

			for (String storeName : backupedStoreNames) {
				// Only the names recorded during the backup are copied, so the rebuilt partition
				// holds exactly _meta and the BACKUP stores.
				StorageUtils.copyStore(tmpPartition.openStore(storeName), partition.openStore(storeName));
			}

		} finally {
			projectPartitionLock.unlock();
		}

		// The temporary partition is dropped only after the copy-back has finished, and under the
		// same lock that guarded its filling.
		tempPartitionLock.lock();
		try {
			rawStorageSystemProvider.removeStorageSystem(getTempPartitionName());
		} finally {
			tempPartitionLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError(Throwable exception) {
		// Every kind of failure leads to rescheduling, whatever the exception type.
		return true;
	}
}
