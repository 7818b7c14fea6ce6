package com.melnevo.index.repository.sap.abapsystem.importer;

import java.time.Instant;

import org.solmerio.engine.abap.jco.JcoUtils;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

/**
 * Synchronizes the local Git repository of an SAP connection with a full export of the SAP system. If the connection
 * runs full exports as background jobs, only the job is scheduled here; the {@link AsynchronousAbapUpdateTrigger}
 * fetches its result.
 */
public class AbapFullSynchronizeTrigger extends AbapIncrementalSynchronizeTrigger {

	@Override
	protected EUpdateMode getUpdateMode() {
		return EUpdateMode.FULL;
	}

	@Override
	protected void fetchFromSapSystem(String configurationId, AbapSystemDescription description,
			AbapRepositoryUpdater updater, ServerOptionIndex serverOptionIndex) throws Exception {
		if (!description.executeFullSynchronizationAsynchronously) {
			super.fetchFromSapSystem(configurationId, description, updater, serverOptionIndex);
			return;
		}
		AsynchronousAbapExportIndex exportIndex = indexLayer.openGlobalIndex(AsynchronousAbapExportIndex.class);
		if (exportIndex.getScheduledExportFor(configurationId) != null) {
			getLogger().info("A full export of SAP system {} is already running as background job.", configurationId);
			return;
		}
		String destination = defineDestination(configurationId, description, serverOptionIndex);
		String jobId = JcoUtils.scheduleAsynchronousExport(destination,
				createExportSettings(description, EUpdateMode.FULL));
		exportIndex.setScheduledExport(configurationId, new AsynchronousAbapExport(jobId, Instant.now()));
		getLogger().info("Scheduled full export of SAP system {} as background job {}.", configurationId, jobId);
	}
}
