/*
 * For each configured SAP connection that has a pending entry in AsynchronousAbapExportIndex, the
 * trigger drops the entry once it is too old. Otherwise it asks the SAP system for the job's
 * result. When a ZIP comes back, the ZIP is saved as a full-mode working file, the entry is
 * removed, and the repository update runs. Afterwards the reported SAP version and the full-sync
 * completion time are recorded. AbapFullSynchronizeTrigger schedules no new background job while
 * an entry exists, so removing entries here is what allows the next full export to be scheduled.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Requests the results of the full exports that run as background jobs in SAP systems (see
 * {@link AbapFullSynchronizeTrigger}) and imports those that are finished. Jobs that did not finish within the
 * configured maximum wait time are given up.
 */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws Exception {
		GlobalSapSystemConnectionOption globalOption = getTriggeringOption(GlobalSapSystemConnectionOption.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		AsynchronousAbapExportIndex exportIndex = globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);
		// Example: with 24 wait hours, a job scheduled at 10:00 is given up by the first run after
		// 10:00 the next day.
		Duration maximumWait = Duration.ofHours(globalOption.maxAsynchronousWaitHours);

		for (String configurationId : AbapSystemDescription.getConfiguredSapSystemIds(serverOptionIndex)) {
			AsynchronousAbapExport export = exportIndex.getScheduledExportFor(configurationId);
			if (export == null) {
				continue;
			}
			// The comparison uses isBefore, so a run at exactly the deadline still tries to fetch
			// the result.
			if (export.scheduleTime.plus(maximumWait).isBefore(Instant.now())) {
				getLogger().warn("Giving up on {} of SAP system {}, which did not finish within {} hours.", export,
						configurationId, globalOption.maxAsynchronousWaitHours);
				// Only the stored entry is removed. Nothing is sent to the SAP system about the
				// job.
				exportIndex.removeScheduledExport(configurationId);
				continue;
			}
			// A SolmeRioException, such as from defineDestination when JCo is not loaded, is only
			// logged. The loop then goes on with the other connections, and the entry stays so the
			// next run retries until the wait time runs out. Other exceptions end the whole run.
			try {
				fetchAndImport(configurationId, export, globalStorageSystem, serverOptionIndex, exportIndex);
			} catch (SolmeRioException e) {
				getLogger().error("Requesting the result of {} of SAP system {} failed: {}", export, configurationId,
						e.getMessage(), e);
			}
		}
	}

	private void fetchAndImport(String configurationId, AsynchronousAbapExport export,
			GlobalStorageSystem globalStorageSystem, ServerOptionIndex serverOptionIndex,
			AsynchronousAbapExportIndex exportIndex) throws Exception {
		AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
				serverOptionIndex);
		// The connection's description no longer exists, so there is nothing to import into and
		// the pending entry is dropped.
		if (description == null) {
			exportIndex.removeScheduledExport(configurationId);
			return;
		}
		String destination = AbapIncrementalSynchronizeTrigger.defineDestination(configurationId, description,
				serverOptionIndex);
		// An empty result means the job has not finished. The entry stays for the next run.
		Optional<byte[]> zip = JcoUtils.fetchAsynchronousExport(destination, export.jobId);
		if (zip.isEmpty()) {
			getLogger().info("{} of SAP system {} is still running.", export, configurationId);
			return;
		}
		// The true flag matches what AbapIncrementalSynchronizeTrigger passes for every mode other
		// than INCREMENT.
		AbapRepositoryUpdater updater = new AbapRepositoryUpdater(configurationId, true, serverOptionIndex,
				globalStorageSystem, indexLayer);
		updater.saveWorkingFile(zip.get(), EUpdateMode.FULL);
		// The entry is removed before the import, so an exception from updateRepository does not
		// leave the entry behind to be fetched again.
		exportIndex.removeScheduledExport(configurationId);
		UpdateResult result = updater.updateRepository(new SapConnectionStatusPersister(
				globalStorageSystem.openGlobalIndex(SapConnectionStatusIndex.class), configurationId));
		if (result.getSapVersion().isPresent()) {
			globalStorageSystem.openGlobalIndex(SapVersionIndex.class).setVersion(configurationId,
					result.getSapVersion().get());
		}
		// Only an import that processed a full export sets the completion time read for
		// SapConnectionState.
		if (result.isFullExportProcessed()) {
			globalStorageSystem.openGlobalIndex(AbapFullSyncCompletionIndex.class).setCompletionTime(configurationId,
					Instant.now());
		}
	}
}
