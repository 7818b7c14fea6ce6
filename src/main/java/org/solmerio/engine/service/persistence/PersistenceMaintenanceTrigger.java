/*
 * Periodic job, scheduled by the cron expression on its annotation, that runs persistence-layer
 * maintenance. It asks the raw storage system provider of the inherited index layer for a
 * maintenance capability and, when the backend offers one, hands this trigger to it; a feature
 * toggle can switch the run off.
 */
package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;

/**
 * Performs maintenance task specific to the persistence layer.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class PersistenceMaintenanceTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The toggle is read on each execution, before any storage access.
		if (EFeatureToggle.DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER.isEnabled()) {
			return;
		}

		// A backend without this capability yields an empty Optional, and the run then does
		// nothing.
		Optional<IPeriodicMaintenanceCapability> maintenanceCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(IPeriodicMaintenanceCapability.class);
		if (maintenanceCapability.isPresent()) {
			// Passes this trigger itself; a StorageException from maintenance propagates out of
			// execute.
			maintenanceCapability.get().performMaintenance(this);
		}
	}

}
