/*
 * Exposes a PUT endpoint that forces an uncached full scan of a project's S3 data: its S3
 * connectors and, when the project's external storage backend is S3, that storage as well. Each
 * scan first sets a force flag in the connector's synchronizer input index, then asks the
 * scheduler to start the matching trigger. The request ends in not-found when the project or its
 * configured storage backend is missing, or when there is nothing S3 to scan.
 */
package com.melnevo.service.repository.s3;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeRetriever;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to allow for triggering full scans on all S3 connectors for a particular project.
 */
@Path("api/projects/{project}/s3/force-full-scan")
public class S3ForceFullScanService extends ApiBase {

	@PUT
	@RequiresProjectPermission(EProjectPermission.TRIGGER_COMMIT_HOOK)
	@Operation(summary = "Force full scan without cache on all S3 Connectors", description = "Triggers a full scan (without cache) on all S3 connections.", tags = "Connectors")
	@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	public String scheduleS3WithFullScan(@PathParam("project") PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfig = getProjectConfig(projectId);
		// External storage is handled first because its result decides, together with the
		// connector list, whether the request counts as not-found.
		boolean externalStorageScanWasScheduled = scheduleExternalStorageFullScan(projectId, projectConfig);

		// Connectors are matched by an exact, case-sensitive comparison of their type string with
		// the readable name of the S3 connector type.
		List<ConnectorConfiguration> s3Connectors = projectConfig.getConnectors().stream()
				.filter(connector -> connector.getType().equals(ERepositoryConnector.S3.getReadableName())).toList();
		// Not-found only when neither source applies; for example, a project with zero S3
		// connectors but S3 external storage still succeeds.
		if (s3Connectors.isEmpty() && !externalStorageScanWasScheduled) {
			throwConnectorNotFoundException(projectId);
		}
		for (ConnectorConfiguration connector : s3Connectors) {
			// The trigger name joins the connector identifier with the simple trigger name of the
			// S3 change retriever, so each connector starts its own retriever.
			scheduleFullScan(projectId, connector.getIdentifier(), TriggerBuilder.buildTriggerName(connector.getIdentifier(),
					TriggerBuilder.getSimpleTriggerName(S3ChangeRetriever.class)));
		}

		// The same message is returned whether connectors, external storage or both were
		// scheduled.
		return "Successfully scheduled a full scan on the S3 change retrievers in project '" + projectId + "'.";
	}

	private boolean scheduleExternalStorageFullScan(PublicProjectId projectId, ProjectConfiguration projectConfig)
			throws StorageException {
		// Returning false means nothing was scheduled, which leaves the not-found decision to the
		// caller.
		if (!projectConfig.usesExternalStorage()) {
			return false;
		}

		Optional<IExternalStorageConfiguration> externalStorageBackend = openGlobalIndex(
				ExternalStorageBackendIndex.class)
				.getExternalStorageBackend(projectConfig.getExternalStorageBackend());

		// An unknown backend name throws before any connector is scheduled, even if the project
		// has S3 connectors.
		if (externalStorageBackend.isEmpty()) {
			throw new NotFoundException("External storage '%s' selected in project %s not found.".formatted(
					projectConfig.getExternalStorageBackend(), projectId));
		}

		// Non-S3 backends are skipped rather than treated as errors.
		if (!(externalStorageBackend.get() instanceof S3ExternalStorageConfiguration)) {
			return false;
		}

		// External storage uses the fixed identifier "external-analysis-data" for its synchronizer
		// input index, while the trigger name comes from the backend configuration.
		scheduleFullScan(projectId, "external-analysis-data",
				externalStorageBackend.get().getChangeSynchronizerTriggerId().getFullName());
		return true;
	}

	private void scheduleFullScan(PublicProjectId projectId, String connectorIdentifier, String changeRetrieverName) throws StorageException {
		// The force flag must be set before the trigger below runs, or that run would scan incrementally.
		getProjectStorageSystem().openProjectIndex(ArtifactStoreChangeSynchronizerInputIndex.class,
				ArtifactStoreChangeSynchronizerInputIndex.createIndexName(connectorIdentifier), null)
				.forceFullSynchronization();

		// The public project ID is resolved to the internal ID on each call, because the scheduler
		// takes the internal one.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(getIndexLayer(),
				getIndexLayer().resolveToInternalProjectId(projectId), changeRetrieverName);
	}

	private static void throwConnectorNotFoundException(PublicProjectId projectId) {
		throw new NotFoundException("No S3 connector found in project '" + projectId + "'.");
	}

	/**
	 * Returns the configuration of the given project
	 */
	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		// A null result means the project is unknown, and it is reported as not-found.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		if (projectConfiguration == null) {
			throw new NotFoundException("Project with ID '" + projectId + "' was not found.");
		}
		return projectConfiguration;
	}
}
