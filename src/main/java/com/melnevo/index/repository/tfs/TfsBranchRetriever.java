/*
 * Lists the branch names of a TFS repository. Each fetchBranches call builds a new HTTP connection
 * from the stored account with the system default retry policy. It reads the path suffix and the
 * branch lookup paths from the connector configuration and hands both to TfsRepositoryUtils, which
 * queries through the Azure DevOps TFVC REST client.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.retrievers.IBranchRetriever;
import com.melnevo.core.tfs.TfsHttpConnection;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.jspecify.annotations.NullMarked;

/** Fetches available branches from TFS. */
@NullMarked
public class TfsBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	/**
	 * Creates a new {@link TfsBranchRetriever}
	 */
	public TfsBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		TfsHttpConnection tfsHttpConnection =
				new TfsHttpConnection(credentials, HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);

		// The path suffix option is optional here; a missing value becomes the empty string, so
		// the listing call never receives null.
		String basePath = connectorConfiguration.getOptionValue("Path suffix");
		if (basePath == null) {
			basePath = "";
		}

		List<String> paths = TfsRepositoryUtils.getBranchLookupPaths(this.connectorConfiguration);

		// A freshly constructed IncludeExcludeRegexSupport and the flag true are passed along with
		// the lookup paths, and the resulting set is returned unchanged.
		return TfsRepositoryUtils.listBranchesForPaths(
				tfsHttpConnection.createAzureDevOpsTfvcRestClient(),
				basePath,
				paths,
				new IncludeExcludeRegexSupport(), true);

	}
}
