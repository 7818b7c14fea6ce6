/*
 * Collects the branch names of a Gerrit project in sorted order. It first fetches the plain git
 * branches from the account's URI with the path "a/<project>". It then opens a throwaway
 * GerritRepositoryConnection over in-memory stores, synchronizes it and adds its virtual branches.
 * A failed synchronization is only logged, so the virtual branches are still read from the
 * connection without it. Because the result is a TreeSet, names found by both steps appear once.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Fetches branches from a Gerrit repository, including its virtual branches.
 */
@NullMarked
public class GerritBranchRetriever extends GitBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a new instance of {@link GerritBranchRetriever}.
	 */
	public GerritBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount account,
								 ServerOptionIndex serverOptionIndex,
								 String repositoryNameOrPathSuffix) {
		super(connectorConfiguration, account, serverOptionIndex, repositoryNameOrPathSuffix);
	}

	/**
	 * The URI path is "a/" plus the project name; wrapping the result in a TreeSet sorts it and
	 * drops duplicates.
	 */
	private TreeSet<String> getGitBranches(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);

		URI gitServerUri = GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));

		return new TreeSet<>(fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}


	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// Starts from the git branches; virtual branches are merged into this set below.
		TreeSet<String> allBranches = getGitBranches(account, connectorConfiguration);
		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep
				.builder(connectionIdentifier, defaultBranchName).withBranchingEnabled(true).build();
		// Every index lives in memory, so nothing this temporary connection stores outlives the
		// call.
		GitRepositoryConnectorParameterStep gitParameters = GitRepositoryConnectorParameterStep
				.builder(createIndices(serverOptionIndex), IBranchingLayer.create(new InMemoryStore()))
				.withConnectorType(ERepositoryConnector.GERRIT).build();
		// Try-with-resources closes the connection. It uses basic authentication, the uploader's
		// timeout, a connection that can never be canceled, and the account URI without the
		// project path.
		try (GerritRepositoryConnection connection = new GerritRepositoryConnection(baseParameters, gitParameters,
				GitRepositoryConnector.adjustGitUrlAndConvertToUri(account.uri),
				account.username, account.password,
				GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration),
				null, null, ERestClientAuthenticationMode.BASIC,
				GerritAnalysisResultUploader.UPLOAD_TIMEOUT,
				null, false, ICancelable.neverCanceled())) {
			synchronize(connection);
			allBranches.addAll(connection.getVirtualBranches());
		} catch (URISyntaxException e) {
			// A malformed account URI becomes a configuration error and does not return a partial
			// branch set.
			throw new ProjectConfigurationException("Invalid Repository URI: " + e.getMessage(), e);
		}
		return allBranches;
	}

	/**
	 * Logs a warning and does not rethrow either exception, so fetchBranches continues with
	 * whatever virtual branches the connection reports.
	 */
	private void synchronize(GerritRepositoryConnection connection) {
		try {
			connection.synchronize();
		} catch (RepositoryException | RescheduleRequestedException e) {
			LOGGER.warn("Could not synchronize repository before branch resolution (Uri: {}): {}",
					account.uri, e.getMessage(), e);
		}
	}

	/**
	 * Each store is a fresh InMemoryStore; only the server option index is passed in from outside.
	 */
	private static GitIndices createIndices(ServerOptionIndex serverOptionIndex) {
		return new GitIndices(new GitRepositoryInfoIndex(new InMemoryStore()),
				serverOptionIndex,
				new AccessTokenIndex(new InMemoryStore()),
				new PostponedRollbackIndex(new InMemoryStore()),
				new RepositoryRevisionIndex(), new PendingGarbageCollectionIndex(new InMemoryStore()),
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore()));
	}

}
