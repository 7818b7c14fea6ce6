package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Deletes a project, announces its invalidation and removes its storage
 * partition.
 */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/**
	 * Time in milliseconds to wait after announcing the invalidation of a
	 * project before its storage is removed.
	 */
	public static final long INVALIDATION_ANNOUNCE_GRACE_PERIOD = 1000 * 5;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {

		String projectId = jobDescriptor.getProjectName();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();

		// delete project and respective partition
		projectIndex.removeValue(projectId);
		// Invalidation is announced before the storage partition is removed so that other nodes
		// drop cached data before it disappears.
		markProjectAsInvalid(projectId, messageBroker);
		indexLayer.getRawStorageSystemProvider().removeStorageSystem(projectId);

		// invalidate caches
		indexLayer.getStorageCacheProvider().invalidateCaches();
	}

	/* package */ static void markProjectAsInvalid(String projectId, IMessageBroker messageBroker) {

		// Notify each node about the removal of the project
		messageBroker.sendMessage("project-invalidation", projectId);

		// ensure that the invalidation message is acknowledged by caches before
		// the store is actually disposed
		ThreadUtils.sleep(INVALIDATION_ANNOUNCE_GRACE_PERIOD);

	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		// Tells the scheduler to treat the project as deleted once this trigger finishes.
		return EPostTriggerSchedulerAction.DELETE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// Same negative order index as the copy trigger, so it is ordered before triggers with
		// higher indices.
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

}
