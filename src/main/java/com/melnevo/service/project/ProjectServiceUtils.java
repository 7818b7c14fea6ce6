/*
 * Validates project identifiers, runs a re-analysis of a project, and works out which connectors
 * need validation after a configuration change. Re-analysis first sets the project's reanalyzing
 * flag and stores it. It then refreshes each code scope's embedded analysis profile and can
 * optionally validate the profiles and the connectors. Only when all of that succeeds does it
 * resume a paused project and schedule a privileged re-analysis job. Connector selection compares
 * the old and new configurations with the connector health stored in the project's status index.
 * All members are static and the class cannot be instantiated.
 */
package com.melnevo.service.project;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import com.melnevo.index.configuration.ProjectValidationUtils;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility functions for project services. */
public final class ProjectServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Throws a {@link BadRequestException} if the identifiers of the given project configuration are invalid. */
	public static void validateIdentifiers(ProjectConfiguration projectConfiguration) throws BadRequestException {
		// An empty result means the identifiers are valid and the method returns quietly.
		// Otherwise the concrete problem follows the fixed "Project could not be created." prefix.
		Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Project could not be created. " + errorMessage.get());
		}
	}

	/** Triggers a re-analysis of the given project. */
	public static void triggerReanalysis(InternalProjectId projectId, IMelnevoServiceInfo serviceInfo,
			boolean validateProject) throws StorageException {
		// Resolves the index layer from the service info and uses the overload below.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		triggerReanalysis(projectId, indexLayer, validateProject);
	}

	/** Triggers a re-analysis of the given project. */
	public static void triggerReanalysis(InternalProjectId projectId, IndexLayer indexLayer, boolean validateProject)
			throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		// The flag is stored before any profile work, so the project shows as reanalyzing while
		// the update runs. The catch block below clears it again on failure, while the success
		// path leaves it set.
		projectInfo.setReanalyzing(true);
		projectIndex.setProject(projectInfo);

		try {
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			// This context marks the reason as project re-analysis, and only the connector
			// validation below uses it.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
					globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS
			);

			// The project's meta index holds its stored configuration, and the profile update
			// reads from it.
			MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId)
					.openProjectIndex(MetaIndex.class, null);

			// Profiles are refreshed before connectors are checked, so an invalid profile stops
			// the re-analysis before any connector validation runs.
			updateAnalysisProfiles(indexLayer, validateProject, projectMetaIndex, globalStorageSystem);

			if (validateProject) {
				ProjectValidationUtils.validateConnectorsInProject(projectId, indexLayer, context);
			}

		} catch (ProjectConfigurationException | StorageException e) {
			// Clears the flag again so that a failed attempt does not leave the project marked as
			// reanalyzing.
			projectInfo.setReanalyzing(false);
			projectIndex.setProject(projectInfo);

			// The same text becomes both the exception message and the HTTP 400 response body, so
			// the client sees which project failed and why.
			String message = "Message: Project " + projectInfo.getPrimaryPublicId() + ": " + e.getMessage();

			throw new BadRequestException(message, Response.status(Response.Status.BAD_REQUEST).entity(message).build());
		}

		// Resuming and scheduling run only after the try block completes. On a caught failure,
		// nothing is resumed or scheduled.
		ProjectSchedulingFilter.resumeProjectIfPaused(projectInfo.getInternalId(),
				indexLayer.openGlobalStorageSystem());
		JobDescriptor reanalyzeJob = JobDescriptor.forProject(projectInfo.getInternalId())
				.withPrivilegedTrigger(ReanalyzeProjectTrigger.class).withSchedulingReason(
						"User triggered re-analysis of project '" + projectInfo.getPrimaryPublicId() + "'.").build();
		// The job carries a privileged re-analysis trigger and a reason that names the project's
		// public id.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, reanalyzeJob);
	}

	/**
	 * Rebuilds the embedded profile of every code scope from the global profile index and the
	 * project's stored configuration, and collects the results in scope order. When validation is
	 * on, a non-null validation result means failure. That failure is rethrown as a
	 * StorageException with the result's message, which the caller turns into a bad request.
	 */
	private static void updateAnalysisProfiles(IndexLayer indexLayer, boolean validateProject,
			MetaIndex projectMetaIndex, GlobalStorageSystem globalStorageSystem)
			throws StorageException, InvalidAnalysisProfileException {
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		List<AnalysisProfile> updatedAnalysisProfiles = new ArrayList<>();

		// Call AnalysisProfileUtils:updateAnalysisProfile for the embedded profile of all code scopes
		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {

			AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
			// Fails fast if a code scope has no embedded profile, because the update looks up the
			// profile by that profile's name.
			CCSMAssert.isNotNull(embeddedProfile,
					"expected embedded profile for code scope %s to exist during reanalysis".formatted(codeScope
							.getName()));

			AnalysisProfile updatedAnalysisProfile = AnalysisProfileUtils
					.updateAnalysisProfile(indexLayer.openGlobalIndex(AnalysisProfileIndex.class), projectMetaIndex,
							projectConfiguration, embeddedProfile.getName());
			updatedAnalysisProfiles.add(updatedAnalysisProfile);
		}

		if (validateProject) {
			AnalysisProfileValidationResult analysisProfileValidationResult = ProjectValidationUtils
					.validateAnalysisProfiles(updatedAnalysisProfiles, globalStorageSystem, true);
			if (analysisProfileValidationResult != null) {
				throw new StorageException(analysisProfileValidationResult.getMessage());
			}
		}
	}

	/**
	 * Collects the connector changes that must be validated when updating a project. Returns all connectors when a full
	 * re-analysis is required. Otherwise, identifies connectors that are new or not currently healthy.
	 */
	public static ConnectorChangeSet collectConnectorsToValidate(boolean reanalysisRequired,
			ProjectConfiguration oldProjectConfig, ProjectConfiguration newProjectConfig, IndexLayer indexLayer)
			throws StorageException {
		// When a full re-analysis is needed, the comparison is skipped and every connector is
		// reported as changed, without reading the status index.
		if (reanalysisRequired) {
			return ConnectorChangeSet.ALL_CONNECTORS_CHANGED;
		}

		Set<String> connectorIdentifiersToValidate = determineConnectorsRequiringValidation(newProjectConfig,
				oldProjectConfig, indexLayer);
		return new ConnectorChangeSet(connectorIdentifiersToValidate);
	}

	/**
	 * Identifies connectors that are new or not currently healthy. Connectors that already exist and are healthy do not
	 * need revalidation.
	 */
	private static Set<String> determineConnectorsRequiringValidation(
			ProjectConfiguration newProjectConfig,
			ProjectConfiguration oldProjectConfig,
			IndexLayer indexLayer) throws StorageException {

		// Health is read for the old configuration's internal id, which is the project as it
		// stands before the update.
		Set<String> healthyConnectorIdentifiers = getHealthyConnectorIdentifiers(oldProjectConfig.getInternalId(),
				indexLayer);
		Map<String, ConnectorConfiguration> oldConnectorsByIdentifier = buildConnectorConfigurationMap(
				oldProjectConfig.getConnectors());

		Set<String> connectorsRequiringValidation = new HashSet<>();

		for (ConnectorConfiguration connector : newProjectConfig.getConnectors()) {
			String identifier = connector.getIdentifier();
			ConnectorConfiguration oldConnector = oldConnectorsByIdentifier.get(identifier);

			// Skip connectors that existed before and are healthy.
			if (oldConnector != null && healthyConnectorIdentifiers.contains(identifier)) {
				continue;
			}

			// Connector needs validation if it's new or not currently healthy
			connectorsRequiringValidation.add(identifier);
		}

		LOGGER.debug("Connectors requiring validation: {}", connectorsRequiringValidation);
		return connectorsRequiringValidation;
	}

	/** Gets the identifiers of all connectors that are currently healthy. */
	private static Set<String> getHealthyConnectorIdentifiers(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		ProjectConnectorStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ProjectConnectorStatusIndex.class, null);
		// Only the status HEALTHY counts. Connectors with any other status, or with no stored
		// status, fall outside this set and so get validated again.
		return statusIndex.getAllStatuses().stream()
				.filter(status -> status
						.getStatus() == ProjectConnectorStatus.EConnectorStatus.HEALTHY)
				.map(ProjectConnectorStatus::getConnectorIdentifier)
				.collect(Collectors.toSet());
	}

	/** Builds a map from connector identifier to connector configuration for efficient lookup. */
	private static Map<String, ConnectorConfiguration> buildConnectorConfigurationMap(
			List<ConnectorConfiguration> connectors) {
		// Without a merge function, Collectors.toMap would throw on a duplicate identifier. Here
		// the first configuration is kept and a warning is logged.
		return connectors.stream().collect(Collectors.toMap(
				ConnectorConfiguration::getIdentifier,
				Function.identity(),
				(existing, replacement) -> {
					LOGGER.warn("Duplicate connector identifier '{}' found, using the first occurrence",
							existing.getIdentifier());
					return existing;
				}
		));
	}

	private ProjectServiceUtils() {
		// Throwing here makes even reflective instantiation fail.
		throw new UtilsInstantiationNotSupportedException();
	}

}
