/*
 * Picks the projects this node schedules and hands them to the scheduling data, guarded by a lock
 * obtained from the lock provider under a fixed name. A discovery attempt that finds the lock held
 * elsewhere simply does nothing, so callers can invoke it repeatedly without waiting.
 */
package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import com.melnevo.core.runtime.impl.scheduling.SchedulingData;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Performs project discovery and synchronizes the locally owned projects. */
public class ProjectDiscoveryHelper {

	public static final String PROJECT_DISCOVERY_LOCK_NAME = "ProjectDiscoveryHelperLock";

	private final ProjectIndex projectIndex;

	private final SchedulingData schedulingData;

	private final ILockProvider lockProvider;

	public ProjectDiscoveryHelper(ProjectIndex projectIndex, SchedulingData schedulingData, ILockProvider lockProvider) {
		this.projectIndex = projectIndex;
		this.schedulingData = schedulingData;
		this.lockProvider = lockProvider;
	}

	public void runProjectDiscovery() throws StorageException, TriggerCompilationException {
		Lock lock = lockProvider.obtainLock(PROJECT_DISCOVERY_LOCK_NAME);
		// tryLock does not block: if another holder owns the lock, this call returns at once
		// without synchronizing any projects.
		if (lock.tryLock()) {
			try {
				List<InternalProjectId> allProjects = new ArrayList<>(projectIndex.getAllInternalProjectIds());
				// The maintenance project is appended so it always reaches the owned set; should
				// the index also list it, the filtered set keeps it once.
				allProjects.add(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
				Set<InternalProjectId> ownedProjects = CollectionUtils.filterToSet(allProjects,
						ProjectDiscoveryHelper::shouldOwnProject);

				schedulingData.synchronizeProjects(ownedProjects);
			} finally {
				// Released in finally so a failing index read or synchronization still frees the
				// lock for the next discovery.
				lock.unlock();
			}
		}
	}

	/**
	 * Check if this node should locally own and schedule the project.
	 * <p>
	 * Currently, we always schedule any given projects on all nodes in the cluster.
	 */
	@SuppressWarnings("squid:S2325")
	private static boolean shouldOwnProject(InternalProjectId projectId) {
		// Returns true for every id, so the filter above keeps all projects.
		return true;
	}

}
