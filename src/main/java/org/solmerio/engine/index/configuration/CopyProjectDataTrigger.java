/*
 * Copies every store marked for backup from the source project's raw storage partition into the
 * target project's partition, skipping stores that the target's schema lacks. After copying, it
 * resumes the target project if it was paused and clears its copying-data flag in the global
 * project index.
 */
package org.solmerio.engine.index.configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Triggered internally to copy data from one project to another (e.g. after
 * copying a project configuration).
 */
public class CopyProjectDataTrigger extends PrivilegedTriggerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		// The job's project name is the source of the copy, and its parameter holds the target
		// project id.
		String fromProjectId = jobDescriptor.getProjectName();
		String toProjectId = jobDescriptor.getParameter();

		IStorageSystemProvider rawStorageSystemProvider = indexLayer.getRawStorageSystemProvider();
		IStorageSystem fromProjectPartition = rawStorageSystemProvider.openStorageSystem(fromProjectId);
		IStorageSystem toProjectPartition = rawStorageSystemProvider.openStorageSystem(toProjectId);
		// Each partition's own schema decides which stores exist on that side.
		IndexSchema fromIndexSchema = IndexSchema.load(fromProjectPartition);
		IndexSchema toIndexSchema = IndexSchema.load(toProjectPartition);

		for (String storeName : fromIndexSchema.getEntryNames()) {
			if (fromIndexSchema.isStoreUsingOption(storeName, EStorageOption.BACKUP)) {
				// A store is copied only if the target schema also defines it; otherwise it is
				// skipped with the warning below and the copy goes on.
				if (toIndexSchema.getEntry(storeName) != null) {
					StorageUtils.copyStore(fromProjectPartition.openStore(storeName),
							toProjectPartition.openStore(storeName));
				} else {
					LOGGER.warn("Ignored store " + storeName + " during copying data from project " + fromProjectId
							+ " to project " + toProjectId);
				}
			}
		}

		// Resume the target project in case it has been paused
		ProjectSchedulingFilter.resumeProjectIfPaused(toProjectId, indexLayer.openGlobalStorageSystem());

		// Reset the copying data bit to indicate the config data is up to date
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// The record is fetched without alias resolution, so the flag is cleared on the exact
		// target id.
		ProjectInfo toProject = projectIndex.getProjectWithoutAliasResolution(toProjectId);
		toProject.setCopyingData(false);
		// The flag is written back only after all stores are copied, so a failed copy leaves it
		// set.
		projectIndex.setProject(toProject);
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

}
