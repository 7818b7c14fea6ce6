/*
 * Fetches the commits of a branch through the GitLab helper and turns them into commit messages.
 * It keeps at most COMMIT_MESSAGE_AMOUNT of them, in the order the helper returns them.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Retrieves up to ten commit messages from the given GitLab project using the given credentials and connector
 * configuration.
 */
@NullMarked
public class GitLabCommitMessagesRetriever implements ICommitMessagesRetriever {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ConnectorConfiguration connectorConfiguration;
	private final ExternalAccount externalAccount;

	public GitLabCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
										 ExternalAccount externalAccount) {
		this.connectorConfiguration = connectorConfiguration;
		this.externalAccount = externalAccount;
	}

	@Override
	public List<String> fetchCommitMessages(String branchName) throws RepositoryException {
		try {
			// The limit caps the list size without padding it, so fewer commits give a shorter
			// list and no commits give an empty one. Service failures are wrapped in
			// RepositoryException.
			return GitLabGitUtils.getCommits(branchName, externalAccount, connectorConfiguration, LOGGER)
					.stream()
					.limit(COMMIT_MESSAGE_AMOUNT)
					.map(GitLabCommit::message)
					.collect(Collectors.toList());
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}
}
