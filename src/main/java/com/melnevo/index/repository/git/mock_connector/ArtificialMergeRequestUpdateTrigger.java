/*
 * Builds an artificial merge request provider for one repository path from the stored project
 * configuration. It reads the project configuration from the project's meta index and selects the
 * connector by its repository path. It loads that connector's descriptor with the external account
 * index in the initialization context. It then passes the descriptor's URI, branch pairs and build
 * job list, plus the connector's build patterns, to the provider constructor in the same argument
 * order the synchronizer uses. getMergeRequestAnnotationTriggerClass names the voting trigger
 * class for the base.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a provider outside the synchronizer step by rebuilding the connector descriptor from the
 * stored project configuration.
 */
public class ArtificialMergeRequestUpdateTrigger extends
        MergeRequestUpdateTriggerBase<ArtificialMergeRequestProvider, MergeRequest, MergeRequestBuildJob> {

    @Override
    protected ArtificialMergeRequestProvider createMergeRequestProvider(
            GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
            String repositoryPath
    ) throws StorageException {
        try {
            // The connectors of this configuration are searched below for the one that serves the
            // requested repository path.
            ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
                    projectStorageSystem.openProjectIndex(MetaIndex.class, null)
            );
            // Picks the connector whose "Repository Path" option equals the given path, ignoring
            // case. If none matches, orElseThrow raises NoSuchElementException, which the catch
            // below does not wrap.
            ConnectorConfiguration connector = projectConfiguration.getConnectors()
                    .stream()
                    .filter(candidate -> repositoryPath.equalsIgnoreCase(
                            candidate.getOptionValue("Repository Path")
                    )).findAny().orElseThrow();

            // The global external account index is cast to an account provider, because the
            // initialization context used to load the connector descriptor takes one.
            IExternalAccountProvider externalAccountProvider =
                    (IExternalAccountProvider) globalStorageSystem.openGlobalIndex(
                            ExternalAccountIndex.class);
            // The cast assumes the matched connector is an artificial merge request connector. Any
            // other type raises ClassCastException.
            ArtificialMergeRequestRepositoryConnectorDescriptor descriptor =
                    (ArtificialMergeRequestRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(connector,
                            new ConfigurationInitializationContext(indexLayer, externalAccountProvider),
                            projectConfiguration.getInternalId());

            // The provider gets the same inputs as in the synchronizer step, except that the build
            // patterns come from the stored connector options rather than from step parameters.
            // Ids are list indices of the branch pairs, so they match the synchronizer's ids only
            // while both see the same pair list in the same order.
            return new ArtificialMergeRequestProvider(repositoryPath, descriptor.getRepositoryUri()
                    .toString(), descriptor.branchesForMergeRequests, descriptor.buildJobsForMergeRequests,
                    VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
        } catch (URISyntaxException | RepositoryException | IOException | ProjectConfigurationException e) {
            // Checked failures become unchecked here, because only StorageException may be
            // declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The base uses this voting trigger class for the merge requests this provider supplies.
     */
    @Override
    protected Class<ArtificialMergeRequestVotingTrigger> getMergeRequestAnnotationTriggerClass() {
        return ArtificialMergeRequestVotingTrigger.class;
    }
}
