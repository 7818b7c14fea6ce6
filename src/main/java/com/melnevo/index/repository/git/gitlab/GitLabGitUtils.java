/*
 * Static helpers that build a new GitLabClient from the account's URI and password on each call.
 * Each call reads the "Repository Path" option from the connector configuration to find the
 * project.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;

import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

final class GitLabGitUtils {

	public static List<GitLabCommit> getCommits(@Nullable String branchName, ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration, Logger interactionLogger) throws ServiceCallException {
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, interactionLogger);
		// The branch name may be null and is passed to the client as it is; service errors
		// propagate as ServiceCallException.
		return client.getCommits(connectorConfiguration.getOptionValue("Repository Path"), branchName);
	}

	public static URI getRepositoryUri(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials,
			Logger interactionLogger) throws RepositoryException {
		String repositoryPath = connectorConfiguration.getOptionValue("Repository Path");
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, interactionLogger);
		try {
			// Resolves the path to its project and returns that project's HTTP clone URI. Service
			// errors are wrapped in RepositoryException, the exception type the files retriever
			// declares.
			return client.getProject(repositoryPath).getHttpUriToRepo();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}

	}

	private GitLabGitUtils() {
		// Throwing here makes even reflective instantiation fail.
		throw new UtilsInstantiationNotSupportedException();
	}
}
