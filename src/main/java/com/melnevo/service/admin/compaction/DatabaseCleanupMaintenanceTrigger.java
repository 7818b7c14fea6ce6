package com.melnevo.service.admin.compaction;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Removes orphaned entries from the database: the storage systems (partitions) that belong to no project any more,
 * e.g. those left behind by an interrupted project deletion. Scheduled daily if
 * {@link org.solmerio.engine.core.configuration.EFeatureToggle#CLEANUP_ORPHANED_DATABASE_ENTIRES} is enabled.
 */
public class DatabaseCleanupMaintenanceTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		Set<String> validStorageSystems = new HashSet<>();
		validStorageSystems.add(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME);
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			validStorageSystems.add(project.getInternalId().toString());
		}

		IStorageSystemProvider storageSystemProvider = indexLayer.getRawStorageSystemProvider();
		for (String storageSystem : storageSystemProvider.getStorageSystemNames()) {
			if (!validStorageSystems.contains(storageSystem)) {
				LOGGER.info("Removing orphaned storage system {}, which belongs to no project", storageSystem);
				storageSystemProvider.removeStorageSystem(storageSystem);
			}
		}
	}
}
