package com.melnevo.core.runtime.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

/**
 * Runs once after the server started: opens the storage system of each project and its meta index, so the schemas
 * and caches are loaded before the first requests need them.
 */
public class WarmUpStorageSystemTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		long start = System.currentTimeMillis();
		int projects = 0;
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			if (isCanceled()) {
				return;
			}
			indexLayer.openMetaIndex(project.getInternalId()).getDefaultBranchName();
			projects++;
		}
		LOGGER.info("Warmed up the storage of {} projects in {} ms", projects, System.currentTimeMillis() - start);
	}
}
