/*
 * Finds the files of a Gerrit project through the Git file retrieval of its superclass, changing
 * only the repository URI it clones from and reporting itself as Gerrit. The URI combines the
 * account's URI with the authenticated project path, as the branch and commit message retrieval
 * does.
 */
package com.melnevo.index.repository.git.gerrit;

import java.net.URI;

import org.solmerio.engine.resource.util.UniformPathUtils;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

/** Lists the files of a Gerrit project, before it is analyzed. */
public class GerritFilesRetriever extends GitFilesRetriever {

	/** Constructor. */
	public GerritFilesRetriever(ServerOptionIndex serverOptionIndex, ConnectorConfiguration connectorConfiguration,
			ExternalAccount credentials) {
		super(serverOptionIndex, connectorConfiguration, credentials);
	}

	/** Uses the authenticated ("a/"-prefixed) project path, like the branch and commit message retrieval. */
	@Override
	protected URI getRepositoryUri() throws ProjectConfigurationException {
		// The project name comes from the connector configuration; concatenating "a" with it gives
		// the path "a/<project>", which is then joined to the credentials' URI and converted.
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(getConnectorConfiguration());
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(getCredentials().uri,
				UniformPathUtils.concatenate("a", projectName));
	}

	@Override
	protected boolean isGerrit() {
		return true;
	}
}
