package com.melnevo.index.merge_request;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class providing helper methods to schedule merge request synchronizers periodic trigger.
 */
public final class MergeRequestSynchronizerSchedulingUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Throwing here blocks instantiation even via reflection; the class only offers static helpers.
   */
  private MergeRequestSynchronizerSchedulingUtils() throws UtilsInstantiationNotSupportedException {
    throw new UtilsInstantiationNotSupportedException();
  }

  /**
   * Creates and loads the actual {@link ConnectorDescriptorBase} using the unloaded {@link ConnectorDescriptorBase}
   * loaded from the store.
   * As some {@link ConnectorDescriptorBase} are only interfaces like {@code GitRepositoryManagementConnectorDescriptorBase}
   * we need to load the actual descriptor to be able to use the merge request functionality.
   *
   * @param connector the Connector Configuration that we want to load as connector descriptor
   * @return A {@link GitRepositoryManagementConnectorDescriptorBase} if the connector can be loaded and is a
   * voting connector, empty otherwise
   * @throws ProjectConfigurationException If a {@link StorageException} exception occurs during the loading process
   */
  public static Optional<GitRepositoryManagementConnectorDescriptorBase> loadVotingConnectorDescriptor(
		  ConnectorConfiguration connector, IndexLayer indexLayer, InternalProjectId projectId)
		  throws ProjectConfigurationException {
	// Assigned only inside the try, so the catch must exit by throwing for the variable to be
	// definitely assigned below.
	ConnectorDescriptorBase descriptor;
	try {
	  // The descriptor needs an initialization context backed by the global external account
	  // index, since connectors may resolve credentials while loading.
	  descriptor = ConnectorUtils.loadConnector(connector,
			  new ConfigurationInitializationContext(indexLayer,
					  (IExternalAccountProvider) indexLayer.openGlobalStorageSystem()
							  .openGlobalIndex(ExternalAccountIndex.class)), projectId);
	} catch (StorageException e) {
	  // StorageException is rewrapped so callers deal with a single configuration exception type.
	  throw new ProjectConfigurationException("Could not load connector.", e);
	}
	// Only Git repository management descriptors support merge request voting; any other connector
	// type yields empty instead of an error.
	if (descriptor instanceof GitRepositoryManagementConnectorDescriptorBase votingConnector) {
	  return Optional.of(votingConnector);
	}
	return Optional.empty();
  }

  /**
   * Retrieves a list of all voting connector descriptors from the project configuration.
   * <p>
   * This method iterates thru all connectors defined in the project configuration, loads their actual descriptors,
   * and filters for those that are voting connectors (implementing {@code GitRepositoryManagementConnectorDescriptorBase}).
   *
   * @param config the project configuration containing connector definitions
   * @return a list of voting connector descriptors, never {@code null} but may be empty
   * @throws ProjectConfigurationException if {@link StorageException} occurs during the loading process
   */
  private static List<GitRepositoryManagementConnectorDescriptorBase> getAllVotingConnectorDescriptors(
		  ProjectConfiguration config, IndexLayer indexLayer, InternalProjectId projectId)
		  throws ProjectConfigurationException {
	// Loading is all-or-nothing: the first connector that throws aborts the whole list. Connectors
	// whose descriptor is not a GitRepositoryManagementConnectorDescriptorBase map to empty and
	// are dropped, so the result keeps config order minus non-voting connectors.
	return CollectionUtils.mapWithException(config.getConnectors(),
					connector -> loadVotingConnectorDescriptor(connector, indexLayer, projectId))
			.stream()
			.flatMap(Optional::stream)
			.toList();
  }

  /**
   * Schedules a single connector for merge request synchronization.
   * <p>
   * This method performs the following steps:
   * <ol>
   *   <li>Sets the last merge request poll timestamp to {@link Instant#EPOCH} to force synchronization from the beginning of time</li>
   *   <li>Schedules the external periodic trigger for ongoing synchronization</li>
   * </ol>
   * <p>
   * The last merge request poll timestamp is reset to epoch to ensure all merge requests are fetched, not just
   * those created or updated since the last sync.
   *
   * @param connectorDescriptor the voting connector descriptor
   * @param indexLayer          the index layer for storage
   * @param projectId           the project ID
   * @param reason              the reason for scheduling (e.g., project creation, indexer upload)
   * @throws StorageException if the timestamp cannot be updated
   */
  public static void scheduleForConnector(GitRepositoryManagementConnectorDescriptorBase connectorDescriptor,
										  IndexLayer indexLayer, InternalProjectId projectId, SchedulingReason reason)
		  throws StorageException {
	// The repository path is the key under which the poll timestamp is stored, so it must match
	// the key the synchronizer reads; a null default is passed when the option has no value.
	String repositoryPath =
			connectorDescriptor.getOptionByName("Repository Path").retrieveValueAsString(null);

	// Opened per call; scheduling several connectors opens the project index once per connector.
	MergeRequestIndex mergeRequestIndex =
			indexLayer.openNonHistorizedProjectIndex(MergeRequestIndex.class, projectId);

	// Reset to EPOCH so all merge requests are fetched again, not just those updated since last sync
	mergeRequestIndex.setLastMergeRequestPollTimestamp(repositoryPath, Instant.EPOCH);

	// Ensure the Trigger is Configured
	TriggerId<? extends MergeRequestSynchronizerBase<?, ?>> triggerName =
			TriggerId.ofChangeSynchronizer(connectorDescriptor.getPullRequestSynchronizerClass(),
					connectorDescriptor.getConnectorIdentifier());

	// Scheduled only after the timestamp reset, so the first run of the trigger already sees EPOCH
	// and fetches every merge request.
	ISchedulerCommunicator.getInstance()
						  .scheduleExternallyStartedPeriodicTrigger(indexLayer, projectId, triggerName,
																	reason);
  }

  /**
   * Schedules merge request synchronization for all voting connectors of a single project.
   *
   * @param projectId        the unique identifier of the project
   * @param indexLayer       the index layer for storing merge request data
   * @param schedulingReason the reason for scheduling (e.g., startup, indexer upload)
   * @throws ProjectConfigurationException if the project configuration cannot be loaded or
   *                                       connector descriptors cannot be retrieved
   * @throws StorageException              if storage operations fail
   */
  public static void scheduleForProject(InternalProjectId projectId, IndexLayer indexLayer,
										SchedulingReason schedulingReason)
		  throws ProjectConfigurationException, StorageException {
	// May return null, handled right below.
	ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);

	// A missing configuration is treated as an error rather than "nothing to schedule", unlike a
	// configuration without voting connectors.
	if (config == null) {
	  throw new ProjectConfigurationException(
			  "Project configuration is empty. Could not schedule any merge request synchronizers for this project."
	  );
	}

	// Never null, but may be empty.
	List<GitRepositoryManagementConnectorDescriptorBase> votingConnectors =
			getAllVotingConnectorDescriptors(config, indexLayer, projectId);
	// Returning early keeps projects without Git connectors free of merge request triggers.
	if (votingConnectors.isEmpty()) {
	  // Nothing to schedule: voting via merge requests only makes sense when a connector to a git
	  // repository is configured.
	  return;
	}

	// Each connector gets its own trigger, keyed by its synchronizer class and connector
	// identifier.
	for (var connectorDescriptor : votingConnectors) {
	  try {
		// A storage failure for one connector is logged and skipped so the remaining connectors
		// are still scheduled; the exception itself is not passed to the logger, only the
		// connector identifier and project.
		scheduleForConnector(connectorDescriptor, indexLayer, projectId, schedulingReason);
	  } catch (StorageException e) {
		LOGGER.error("Failed to schedule merge request synchronizer for connector '{}' in project '{}'.",
				connectorDescriptor.getConnectorIdentifier(), projectId);
	  }
	}
  }
}
