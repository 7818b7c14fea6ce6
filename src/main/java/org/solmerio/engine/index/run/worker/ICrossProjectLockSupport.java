package org.solmerio.engine.index.run.worker;

import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class contains abstraction for locking and collecting needed locks during report node execution and index access.
 */
public interface ICrossProjectLockSupport {

	/**
	 * Inspects open store to collect locks for this report
	 */
	void collectNeededLocks(SchemaEntry schemaEntry, IStore store);

	/**
	 * Inspects open index to collect locks for this report
	 */
	void collectNeededLocks(SchemaEntry schemaEntry, IStorageIndex index);

	/**
	 * Locks all locks needed by this report
	 */
	void lock();

	/**
	 * Unlocks all locks needed by this report
	 */
	void unlock();

	/**
	 * Creates the correct type of this interface for this context.
	 */
	static ICrossProjectLockSupport createForProject(String projectId,
			ProjectIndex projectIndex, ILockProvider lockProvider) throws StorageException {
		// The cluster contains the projects related to projectId through cross-project references.
		Set<String> crossProjectReferenceCluster = projectIndex.getRelatedProjects(projectId);

		// Only lock when multiple stores coming from their local mounted filesystem is used, otherwise we don't need
		// locks
		if (crossProjectReferenceCluster.size() > 1) {
			return new MountedStorageSystemLockSupport(lockProvider);
		}

		return new NonLockingLockSupport();
	}
}
