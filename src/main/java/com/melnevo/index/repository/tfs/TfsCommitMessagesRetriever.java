package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Uses the given {@link ExternalAccount} to fetch commit messages from a TFS
 * instance. Uses the {@link ConnectorConfiguration} to get additionally
 * required repository specific configuration like the path suffix.
 */
@NullMarked
public class TfsCommitMessagesRetriever implements ICommitMessagesRetriever {

	private final ConnectorConfiguration connectorConfiguration;
	private final ExternalAccount externalAccount;

	/**
	 * Creates an instance
	 */
	public TfsCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
			ExternalAccount externalAccount) {
		this.connectorConfiguration = connectorConfiguration;
		this.externalAccount = externalAccount;
	}

	@Override
	public List<String> fetchCommitMessages(String branchName) throws RepositoryException {
		// The branch URI is the configured path suffix followed by the branch name.
		String branchUri = UniformPathUtils.concatenate(connectorConfiguration.getOptionValue("Path suffix"),
				branchName);

		// The connection is closed by try-with-resources even when the lookup throws.
		try (ITfsConnection connection =
				ITfsConnectionFactory.getInstance().createWithExternalAccount(externalAccount)) {
			// the latest 10 change sets with a non-empty comment
			return connection
					.versionControl()
					.getLatestChangeSetsWithNonEmptyComment(branchUri, COMMIT_MESSAGE_AMOUNT);
		}
	}
}
