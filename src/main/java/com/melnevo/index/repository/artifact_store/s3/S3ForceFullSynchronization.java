/*
 * Marks the change synchronizer input index of each S3 connector in a project so that its next run
 * does a full synchronization. The external analysis data target is marked too when the project
 * has an S3 storage backend or the lookup enables overwrite. setS3FullSynchronization loads the
 * project configuration, handles the external storage case first, then loops over the S3
 * connectors. Each marked target can optionally get a change synchronizer run scheduled right
 * away. An unknown project, or one with neither kind of target, ends in a NotFoundException.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.s3.S3ProjectConfigurationUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Force a full synchronization of the S3 connectors in a project which will lead to all the data being updated.
 */
public class S3ForceFullSynchronization {

	private final IndexLayer indexLayer;
	private final ExternalStorageLookup externalStorageLookup;

	public S3ForceFullSynchronization(IndexLayer indexLayer, ExternalStorageLookup externalStorageLookup) {
		this.indexLayer = indexLayer;
		this.externalStorageLookup = externalStorageLookup;
	}

	/**
	 * Forces a full synchronization.
	 */
	public void setS3FullSynchronization(PublicProjectId projectId,
			boolean scheduleS3ChangeSynchronizerTrigger) throws StorageException {
		// Throws NotFoundException before any index is opened when no configuration exists for the
		// project.
		ProjectConfiguration projectConfiguration = getProjectConfig(projectId);
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		// Runs before the connector check, so a project with only an external storage backend is
		// still accepted and marked.
		boolean externalStorageSynchronizationWasScheduled = scheduleExternalStorageFullSynchronization(
				projectStorageSystem, projectId, projectConfiguration, scheduleS3ChangeSynchronizerTrigger);

		List<ConnectorConfiguration> s3Connectors = S3ProjectConfigurationUtils.getS3Connectors(projectConfiguration);
		// At this point nothing has been marked, so this failure leaves every index untouched.
		if (s3Connectors.isEmpty() && !externalStorageSynchronizationWasScheduled) {
			throw new NotFoundException(
					"No S3 connectors or external storage backend found in project '" + projectId + "'.");
		}

		for (ConnectorConfiguration connector : s3Connectors) {
			scheduleFullSynchronization(projectStorageSystem, projectId, connector.getIdentifier(),
					scheduleS3ChangeSynchronizerTrigger);
		}
	}

	private boolean scheduleExternalStorageFullSynchronization(
			ProjectStorageSystem projectStorageSystem, PublicProjectId projectId,
			ProjectConfiguration projectConfig, boolean scheduleS3ChangeSynchronizerTrigger)
			throws StorageException {
		ExternalStorageBackendIndex externalStorageBackendIndex = indexLayer.openGlobalIndex(
				ExternalStorageBackendIndex.class);
		// The backend check uses the singleton lookup instance, while the overwrite flag is read
		// from the lookup passed to the constructor.
		if (S3ProjectConfigurationUtils.hasS3StorageBackend(projectConfig, externalStorageBackendIndex,
				ExternalStorageLookup.getInstance()) || externalStorageLookup.isOverwriteEnabled()) {
			// This fixed identifier names the input index and the trigger, just as a connector
			// identifier does for S3 connectors.
			scheduleFullSynchronization(projectStorageSystem, projectId, "external-analysis-data",
					scheduleS3ChangeSynchronizerTrigger);
			return true;
		}
		return false;
	}

	private void scheduleFullSynchronization(
			ProjectStorageSystem projectStorageSystem, PublicProjectId projectId, String connectorId,
			boolean scheduleS3ChangeSynchronizerTrigger) throws StorageException {
		ArtifactStoreChangeSynchronizerInputIndex changeSynchronizerIndex = projectStorageSystem
				.openProjectIndex(ArtifactStoreChangeSynchronizerInputIndex.class,
						ArtifactStoreChangeSynchronizerInputIndex.createIndexName(connectorId), null);
		// The flag is written to the stored index first; without scheduling, it waits for the next
		// run of the S3ChangeSynchronizer for this connector.
		changeSynchronizerIndex.forceFullSynchronization();

		if (scheduleS3ChangeSynchronizerTrigger) {
			// The trigger id pairs S3ChangeSynchronizer with the connector id, so each connector
			// gets its own trigger; the public project id is resolved to the internal one the
			// scheduler takes.
			ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer,
					indexLayer.resolveToInternalProjectId(projectId),
					TriggerId.ofChangeSynchronizer(S3ChangeSynchronizer.class, connectorId),
					SchedulingReason.of("S3 full synchronization forced"));
		}
	}

	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
				projectId, indexLayer);
		return ObjectUtils.requireNonNullElseThrow(projectConfiguration, () -> {
			throw new NotFoundException("Project with ID '" + projectId + "' was not found.");
		});
	}
}
