package com.melnevo.service.ai.ccp;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Shared lookup of the Melnevo project that should answer an agentic review request for a repository.
 * <p>
 * For each candidate Melnevo project that references the repository (and, if required, whose connector opted into
 * agentic reviews from comments), we resolve the project's native code collaboration platform connector so that a
 * matching project can be found even when the repository is configured under more than one platform.
 */
@NullMarked
public final class AiReviewProjectLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	private AiReviewProjectLookup() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Finds the first opted-into agentic-review project connector that references the given repository.
	 *
	 * @param repositoryLookupKeys the change's repository-URL identifiers used to find referencing Melnevo projects
	 *                             via the {@link RepositoryToTriggerMappingIndex}.
	 * @param wantedPlatformId     the code collaboration platform the change comes from. Only connectors of this
	 *                             platform are returned.
	 */
	public static Optional<IAiReviewConnector> findFirstAiReviewProject(
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			String repositoryPath, List<String> repositoryLookupKeys, String wantedPlatformId
	) throws StorageException {
		// Delegates with the opt-in requirement on: only connectors that enabled agentic reviews
		// from comments can match, and only on the wanted platform.
		return findFirstMatchingProject(indexLayer, globalStorageSystem, repositoryPath, repositoryLookupKeys,
				wantedPlatformId, true);
	}

	/**
	 * Returns the connector of the given project that is opted into agentic reviews from comments and resolves to a
	 * code-collaboration-platform connector for the repository path, if any.
	 */
	public static Optional<IAiReviewConnector> findAiReviewConnectorInProject(
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem, InternalProjectId projectId, String repositoryPath
	) throws StorageException {
		ExternalAccountIndex accountIndex = globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer, accountIndex);
		// Passing a null platform accepts whatever platform the connector resolves to; only the
		// opt-in and the repository path have to match.
		return tryMatchProject(indexLayer, context, projectId, repositoryPath, null, true);
	}

	/**
	 * Finds the first Melnevo project referencing the given repository with any code collaboration platform
	 * connector which is mapped to the supplied repository, regardless of whether agentic reviews from comments are
	 * enabled.
	 *
	 * @param wantedPlatformId restrict the candidates to connectors of this platform. This avoids cross-connector
	 *                         false-positives if two connectors of a project have the same url.
	 * @return the matching connector if found.
	 */
	public static Optional<IAiReviewConnector> findFirstProjectForRepo(
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			String repositoryPath, List<String> repositoryLookupKeys,
			String wantedPlatformId
	) throws StorageException {
		// Same search as findFirstAiReviewProject but with the opt-in check off, so any connector
		// resolving to the repository on the wanted platform counts.
		return findFirstMatchingProject(indexLayer, globalStorageSystem, repositoryPath, repositoryLookupKeys,
				wantedPlatformId, false);
	}

	/**
	 * @param wantedPlatformId   the CCP the comment was posted on, or {@code null} to accept any
	 *                           platform. When non-{@code null}, only a connector whose native platform matches is returned,
	 *                           so a project that merely shares the repository path on a *different* platform is skipped
	 *                           instead of taking the trigger.
	 * @param requireOptIn       boolean flag to decide whether the ai review on MR comment must be enabled for this
	 * 							 trigger to find the matching repository.
	 */
	private static Optional<IAiReviewConnector> findFirstMatchingProject(
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			String repositoryPath, List<String> repositoryLookupKeys,
			@Nullable String wantedPlatformId, boolean requireOptIn
	) throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		ExternalAccountIndex accountIndex = globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer, accountIndex);

		// The first project in getAllProjectInfos order that matches wins, and later candidates
		// are not examined. The result therefore depends on that order when several projects
		// reference the repository.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects being deleted or reanalyzed are skipped, so they can never take a trigger.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			InternalProjectId projectId = projectInfo.getInternalId();
			// This cheap mapping-index check runs first. Connector descriptors are loaded only for
			// projects whose trigger mapping mentions one of the lookup keys.
			if (!referencesRepository(indexLayer, projectId, repositoryLookupKeys)) {
				continue;
			}
			Optional<IAiReviewConnector> connector = tryMatchProject(indexLayer, context, projectId, repositoryPath,
					wantedPlatformId, requireOptIn);
			if (connector.isPresent()) {
				return connector;
			}
		}
		return Optional.empty();
	}

	private static boolean referencesRepository(IndexLayer indexLayer, InternalProjectId projectId,
												List<String> repositoryLookupKeys) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// Any one key with at least one trigger ID is enough. An empty key list means no project
		// references the repository, so the lookup finds nothing.
		for (String repositoryLookupKey : repositoryLookupKeys) {
			if (!mappingIndex.getTriggerIdsForURL(repositoryLookupKey).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static Optional<IAiReviewConnector> tryMatchProject(
			IndexLayer indexLayer, ConfigurationInitializationContext context,
			InternalProjectId projectId, String repositoryPath, @Nullable String wantedPlatformId, boolean requireOptIn
	) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// A project without a configuration cannot offer a connector and is treated as no match
		// rather than as an error.
		if (projectConfiguration == null) {
			return Optional.empty();
		}
		// Connectors are tried in configuration order, and the first one that resolves and passes
		// the platform filter is returned.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			Optional<IAiReviewConnector> matched = tryMatchConnector(indexLayer, context, projectId, connector,
					repositoryPath, wantedPlatformId, requireOptIn);
			if (matched.isPresent()) {
				return matched;
			}
		}
		return Optional.empty();
	}

	/**
	 * Resolves a single project connector to a code-collaboration-platform connector matching the repository path and the
	 * optional platform filter.
	 */
	private static Optional<IAiReviewConnector> tryMatchConnector(
			IndexLayer indexLayer, ConfigurationInitializationContext context, InternalProjectId projectId,
			ConnectorConfiguration connector, String repositoryPath, @Nullable String wantedPlatformId, boolean requireOptIn
	) {
		// The opt-in check runs before loading the descriptor, so connectors that have not opted
		// in never cause a load or a configuration error.
		if (requireOptIn && !CcpIntegrationFeatureEnablements.isAiReviewFromCommentsEnabled(connector)) {
			return Optional.empty();
		}
		try {
			ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, context, projectId);
			// The platform filter is applied after resolution because the native platform is only
			// known from the resolved connector.
			return AiReviewConnectors.resolve(indexLayer, projectId, descriptor, repositoryPath)
					.filter(resolved -> isWantedPlatform(resolved, wantedPlatformId, projectId));
		} catch (ProjectConfigurationException exception) {
			// One connector with a broken configuration must not abort the whole lookup. It is
			// logged at debug level and skipped so other connectors and projects can still match.
			LOGGER.debug("Skipping connector in project {} during agentic review lookup: {}", projectId,
					exception.getMessage(), exception);
			return Optional.empty();
		}
	}

	private static boolean isWantedPlatform(
			IAiReviewConnector resolved, @Nullable String wantedPlatformId, InternalProjectId projectId
	) {
		// A null filter accepts every platform. Otherwise the ID must equal the resolved
		// platformId exactly; a project sharing the path on another platform is rejected here.
		if (wantedPlatformId != null && !wantedPlatformId.equals(resolved.platformId())) {
			LOGGER.debug("Skipping the {} connector of project {} during agentic review lookup: the repository path also matches, but the trigger came from {}.",
					resolved.platformId(), projectId, wantedPlatformId);
			return false;
		}
		return true;
	}
}
