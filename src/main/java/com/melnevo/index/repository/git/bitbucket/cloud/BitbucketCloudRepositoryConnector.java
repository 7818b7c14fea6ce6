/*
 * Builds Git connections to a Bitbucket Cloud repository authenticated with an installation token.
 * createConnection first looks up the app installation registered for the workspace at the start
 * of the repository path. It then exchanges that installation for a token through
 * BitbucketCloudUtils and wraps the token, together with the repository URI, into GitCredentials.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.net.UrlUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Repository connector for Bitbucket Cloud using API token based authentication.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("repository-uri")
	private String repositoryUri;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;

	/**
	 * Sets none of the fields declared above, so they stay null until filled by other means before
	 * createConnection runs.
	 */
	public BitbucketCloudRepositoryConnector() {
	}

	public BitbucketCloudRepositoryConnector(BitbucketCloudRepositoryConnectorDescriptor connectorDescriptor,
											 BitbucketCloudInstallationIndex installationIndex, GitIndices gitIndices,
											 IBranchingLayer branchPointerIndexBranchingLayer)
			throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		this.repositoryPath = connectorDescriptor.getRepositoryPath();
		// Stored as text and parsed again in createConnection, where a malformed URI surfaces as a
		// RepositoryException.
		this.repositoryUri = connectorDescriptor.getRepositoryUri().toString();
		this.installationIndex = installationIndex;
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
													ICancelable cancelable, IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		try {
			// The installation lookup runs first, so a missing installation fails with its own
			// RepositoryException before any token is requested.
			String accessToken = BitbucketCloudUtils
					.getInstallationToken(gitParameters.getAccessTokenIndex(),
							findAppInstallation(installationIndex, repositoryPath));

			// The token serves as the password, paired with the fixed user name "x-token-auth".
			return new GitRepositoryConnection(getBaseParameters(), gitParameters,
					new GitCredentials("x-token-auth", accessToken, UrlUtils.parseUri(repositoryUri),
							getPrivateKeyOption()),
					cancelable, true);
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// URI, service and storage failures are all wrapped into RepositoryException; a
			// RepositoryException from findAppInstallation passes through unwrapped.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finds the app installation for the workspace of the given repository path.
	 */
	@VisibleForTesting
	static BitbucketCloudInstallationIndex.BitbucketInstallation findAppInstallation(
			BitbucketCloudInstallationIndex installationIndex, String repositoryPath)
			throws RepositoryException, StorageException {

		// Only the first segment of the path is used, so "acme/web" yields workspace "acme".
		// Failures while splitting are raised through RepositoryException::new.
		String workspace = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryPath(repositoryPath, RepositoryException::new).getFirst();

		// An absent installation becomes a RepositoryException naming the workspace, so callers
		// never receive null.
		return installationIndex.getBitbucketInstallationForTeamOrUsername(workspace)
				.orElseThrow(() -> new RepositoryException(
						"No Bitbucket app installation found for workspace '" + workspace + "'."));
	}
}
