package com.melnevo.service.repository;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Looks up the latest known commits for all known connectors.
 */
public class LatestConnectorCommitsLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ProjectConfiguration projectConfiguration;
	private final ConfigurationInitializationContext initializationContext;
	private final RepositoryRevisionIndex repositoryRevisionIndex;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Constructor. */
	public LatestConnectorCommitsLookup(ConfigurationInitializationContext initializationContext,
										ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		this.initializationContext = initializationContext;
		// Configuration is read once here, so connector changes after construction are not seen by
		// this instance.
		this.projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);

		repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
	}

	/**
	 * Gets the latest commits for each connector of the given commits branch. If {@link BranchAnalysisStateIndex}
	 * contains a {@link AnalysisState#getState() state} other than {@link EAnalysisState#LIVE_ANALYSIS} for the
	 * {@link CommitDescriptor#getBranchName() branch of the given commit}, the connector commits are additionally
	 * limited by the timestamp of that analysis state.
	 * <p>
	 * Note: The returned list can be {@link Collections#emptyList()} if no commits were indexed yet. Connectors without
	 * a matching commit are left out.
	 */
	public List<CommitDescriptor> getLatestConnectorCommits(CommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// An empty map means the branch has no analysis state yet or no indexed revision on or
		// before the limit.
		Map<String, CommitDescriptor> latestCommitsByConnector = getLatestCommitPerConnector(commit);

		if (latestCommitsByConnector.isEmpty()) {
			return Collections.emptyList();
		}

		List<CommitDescriptor> latestCommits = new ArrayList<>();

		// Iterating descriptors rather than the map keeps the result in connector configuration
		// order and drops revisions of repositories that are no longer source code repository
		// connectors.
		for (RepositoryConnectorDescriptorBase repositoryDescriptor : getRepositoryConnectorDescriptors()) {
			CommitDescriptor latestCommit = latestCommitsByConnector.get(repositoryDescriptor.getConnectorIdentifier());

			if (latestCommit != null) {
				latestCommits.add(latestCommit);
			}
		}
		return latestCommits;
	}

	/**
	 * Finds the latest commit for each repository in the given project that is on the given commit branch and has the
	 * same or an earlier timestamp than the specified commit.
	 *
	 * @param commit The commit for which to find the latest indexed commits of each repository
	 * @return the most recent commits for the given commit's branch, for each repository in the system. Repositories
	 * without a usable commit are excluded. The result is empty if no repositories have usable commits.
	 */
	/* package */ Map<String, CommitDescriptor> getLatestCommitPerConnector(CommitDescriptor commit)
			throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commit.getBranchName());
		// A missing state or a non-positive timestamp both count as a branch that was never
		// indexed.
		if (analysisState == null || analysisState.getTimestamp() <= 0) {
			// Branch not indexed yet
			return Collections.emptyMap();
		}

		long latestTimestamp = commit.getTimestamp();

		// Outside live analysis the state timestamp caps the search; a commit at time 200 with a
		// state at time 150 only considers revisions up to 150.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			// Not in live analysis, so do not go beyond the timestamp of the analysis state
			latestTimestamp = Math.min(latestTimestamp, analysisState.getTimestamp());
		}

		PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> repositoryCommitMappings = repositoryRevisionIndex.getAllKnownRepositoryRevisions();
		Map<String, CommitDescriptor> latestCommitsByConnector = new HashMap<>();

		for (Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> repositoryCommitMapping : repositoryCommitMappings) {
			CommitDescriptor currentCommit = repositoryCommitMapping.getFirst();
			// Only exact branch name matches count, and a revision at the cut-off timestamp is
			// still included.
			if (!currentCommit.getBranchName().equals(commit.getBranchName())
					|| currentCommit.getTimestamp() > latestTimestamp) {
				continue;
			}

			String repositoryIdentifier = repositoryCommitMapping.getSecond().repositoryIdentifier();
			CommitDescriptor latestCommit = latestCommitsByConnector.get(repositoryIdentifier);
			// On equal timestamps the first revision seen for a repository is kept.
			if (latestCommit == null || currentCommit.getTimestamp() > latestCommit.getTimestamp()) {
				latestCommitsByConnector.put(repositoryIdentifier, currentCommit);
			}
		}

		return latestCommitsByConnector;
	}

	/** Loads the descriptors of all source code repository connectors of the project. */
	/* package */ List<RepositoryConnectorDescriptorBase> getRepositoryConnectorDescriptors()
			throws ProjectConfigurationException {
		List<RepositoryConnectorDescriptorBase> repositoryDescriptors = new ArrayList<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase descriptor = loadConnector(connector);
			// Both checks are needed: the descriptor must be a repository descriptor and also
			// declare the source code repository type.
			if (descriptor instanceof RepositoryConnectorDescriptorBase repositoryDescriptor
					&& descriptor.getConnectorType() == EConnectorType.SOURCE_CODE_REPOSITORY) {
				repositoryDescriptors.add(repositoryDescriptor);
			}
		}
		return repositoryDescriptors;
	}

	@Nullable
	private ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		// A connector that fails to load is logged and returns null, so it is left out by the
		// instanceof check instead of failing the whole lookup.
		try {
			return ConnectorUtils.loadConnector(connector, initializationContext, projectConfiguration.getInternalId());
		} catch (ProjectConfigurationException e) {
			// Only a failure of a connector whose identifier option is named "Connector
			// Identifier" aborts the lookup.
			if ("Connector Identifier".equals(connector.getIdentifierOptionName())) {
				// Errors for this identifier option are propagated instead of logged
				throw e;
			}
			LOGGER.error("Could not load connector {}.", connector.getIdentifier(), e);
		}
		return null;
	}
}
