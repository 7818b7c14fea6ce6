package org.solmerio.engine.persistence.rollback;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rolls back all stores of a storage system: branched stores lose their commits after the rollback timestamps, and
 * rollbackable indexes remove their data themselves. Stores with {@link EStorageOption#NO_ROLLBACK} are left alone.
 */
public final class StoreRollbackUtils {

	private StoreRollbackUtils() {
		// static utility
	}

	/** Whether the store of the entry can be rolled back. */
	public static boolean supportsRollback(SchemaEntry entry) throws StorageException {
		if (entry.usesOption(EStorageOption.NO_ROLLBACK) || entry.usesOption(EStorageOption.BRANCHED)
				|| entry.usesOption(EStorageOption.VIRTUAL)) {
			return true;
		}
		return isRollbackable(entry.createIndexClass());
	}

	/** Rolls back all stores to the given timestamp per branch. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch)
			throws StorageException {
		performRollback(storageSystem, timestampByBranch, new LinkedHashSet<>(), UUID.randomUUID());
	}

	/** Rolls back all stores to the given timestamp per branch. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch,
			UUID rollbackId) throws StorageException {
		performRollback(storageSystem, timestampByBranch, new LinkedHashSet<>(), rollbackId);
	}

	/**
	 * Rolls back all stores to the given timestamp per branch; indexes rolling back by commit remove the given rolled
	 * back commits.
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch,
			SequencedSet<CommitDescriptor> rolledBackCommits, UUID rollbackId) throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			if (entry == null || entry.usesOption(EStorageOption.NO_ROLLBACK)
					|| entry.usesOption(EStorageOption.VIRTUAL)) {
				continue;
			}
			if (entry.usesOption(EStorageOption.BRANCHED)) {
				storageSystem.openBranchingLayer(storeName, entry.createIndexClass()).rollback(timestampByBranch);
				continue;
			}
			Class<? extends IStorageIndex> indexClass = entry.createIndexClass();
			if (!isRollbackable(indexClass)) {
				continue;
			}
			IStorageIndex index = storageSystem.openIndexInternal(indexClass, Optional.of(storeName), null);
			if (index instanceof ICommitRollbackableIndex rollbackable) {
				rollbackable.performRollback(rolledBackCommits, rollbackId);
			} else if (index instanceof IBranchTimestampRollbackableIndex rollbackable) {
				rollbackable.performRollback(timestampByBranch, rollbackId);
			} else if (index instanceof IRollbackableIndex rollbackable) {
				rollbackable.performRollback(timestampByBranch);
			}
		}
	}

	/** Whether the index class removes its data itself. */
	private static boolean isRollbackable(Class<?> indexClass) {
		return IRollbackableIndex.class.isAssignableFrom(indexClass)
				|| IBranchTimestampRollbackableIndex.class.isAssignableFrom(indexClass)
				|| ICommitRollbackableIndex.class.isAssignableFrom(indexClass);
	}
}
