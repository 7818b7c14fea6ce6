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
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Looks up the contextless poster for a merge request from the project's connector configuration.
 */
@NullMarked
public final class AiReviewPosterFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	private AiReviewPosterFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Looks for a connector in the project's configuration that points at the merge request's repository and
	 * resolves to an {@link IAiReviewConnector}; returns the result for the first one found.
	 * <p>
	 * Connectors that fail to load or resolve with a {@link ProjectConfigurationException} are logged at DEBUG and
	 * skipped, so an unrelated broken connector doesn't block the lookup for the entire project. If the project has no
	 * configuration or no connector matches, {@link NoMatchingConnector} is returned.
	 * <p>
	 * Storage-layer failures (e.g. the global {@link ExternalAccountIndex} being unreadable) are surfaced.
	 *
	 * @throws StorageException if the storage can't be read.
	 */
	public static LookupResult lookupForMergeRequest(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			InternalProjectId projectId, MergeRequestIdentifier mergeRequestId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		// A project without any configuration is reported the same way as one with no matching
		// connector.
		if (projectConfiguration == null) {
			return new NoMatchingConnector();
		}
		ExternalAccountIndex externalAccountIndex = globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer,
				externalAccountIndex);
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			try {
				ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, context, projectId);
				Optional<IAiReviewConnector> aiReviewConnector = AiReviewConnectors.resolve(indexLayer, projectId,
						descriptor, mergeRequestId.repositoryPath());
				// A connector that resolves to nothing (another repository or an unsupported
				// platform) doesn't end the search.
				if (aiReviewConnector.isEmpty()) {
					continue;
				}
				// The first matching connector decides the result: if it has the opt-in turned
				// off, OptInDisabled is returned even when a later connector for the same
				// repository has it on.
				if (CcpIntegrationFeatureEnablements.isAiReviewFromCommentsEnabled(connector)) {
					return new Ready(aiReviewConnector.get().createContextlessPoster(mergeRequestId.id()));
				} else {
					return new OptInDisabled();
				}
			} catch (ProjectConfigurationException e) {
				// Only configuration errors are skipped here; a StorageException ends the lookup
				// and reaches the caller.
				LOGGER.debug("Skipping connector in project {} during poster lookup: {}", projectId, e.getMessage(), e);
			}
		}
		return new NoMatchingConnector();
	}

	/**
	 * Outcome of {@link #lookupForMergeRequest}. Sealed so callers can pattern-match exhaustively.
	 */
	public sealed interface LookupResult permits Ready, OptInDisabled, NoMatchingConnector {
	}

	/**
	 * A matching connector was found and agentic reviews from comments are enabled. Carries the poster to use for
	 * publishing.
	 */
	public record Ready(IAiReviewContextlessPoster poster) implements LookupResult {
	}

	/**
	 * A matching connector exists but agentic reviews from comments are not enabled for it.
	 */
	public record OptInDisabled() implements LookupResult {
	}

	/**
	 * No matching connector was found.
	 */
	public record NoMatchingConnector() implements LookupResult {
	}

}
