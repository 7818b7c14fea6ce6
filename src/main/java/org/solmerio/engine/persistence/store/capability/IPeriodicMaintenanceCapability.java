package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;

/** Capability of a storage that needs periodic maintenance, run by the {@link PersistenceMaintenanceTrigger}. */
public interface IPeriodicMaintenanceCapability {

	/** Performs the maintenance. */
	void performMaintenance(PersistenceMaintenanceTrigger trigger) throws StorageException;
}
