/*
 * Reads the messages of the latest log entries on one branch of a Subversion repository.
 * fetchCommitMessages appends the "Path suffix" option to the account URI. From that repository
 * URI, the "Branches directory" option and the branch name, it builds the branch URI. It then
 * opens a session with the account credentials and maps the latest COMMIT_MESSAGE_AMOUNT log
 * entries to their messages.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NullMarked;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * SVN implementation of {@link ICommitMessagesRetriever}; it reads the latest 10 log messages from the SVN repository
 * on the given branch.
 */
@NullMarked
public class SvnCommitMessageRetriever implements ICommitMessagesRetriever {

	private final ConnectorConfiguration connectorConfiguration;
	private final ExternalAccount externalAccount;

	public SvnCommitMessageRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount externalAccount) {
		this.connectorConfiguration = connectorConfiguration;
		this.externalAccount = externalAccount;
	}

	@Override
	public List<String> fetchCommitMessages(String branchName) throws RepositoryException {
		String repositoryUri = UniformPathUtils.concatenate(externalAccount.uri,
				connectorConfiguration.getOptionValue("Path suffix"));
		// The session is opened on the repository URI, not the branch URI; the branch URI only
		// selects which log entries are queried.
		String branchUri = SVNUtils.createBranchUri(repositoryUri,
				connectorConfiguration.getOptionValue("Branches directory"), branchName);
		try {
			SVNRepository repository = SVNUtils.createRepository(repositoryUri, externalAccount.username,
					externalAccount.password);
			try {
				return SVNUtils.getLatestLogEntries(branchUri, repository, COMMIT_MESSAGE_AMOUNT)
						.stream()
						.map(SVNLogEntry::getMessage)
						.toList();
			} finally {
				// Runs in finally so the session is released even when the log query throws.
				repository.closeSession();
			}
		} catch (SVNException e) {
			// Covers failures both from opening the session and from querying the log.
			throw new RepositoryException(e.getMessage(), e);
		}
	}

}
