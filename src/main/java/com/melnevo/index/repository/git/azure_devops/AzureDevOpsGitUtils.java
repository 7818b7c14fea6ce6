/*
 * Determines the Git remote URI of an Azure DevOps repository. It builds a client for the
 * connector's "Repository Path" option, fetches the repository and parses its remote url. A
 * service failure becomes RepositoryException, and an unparseable url becomes
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Azure DevOps utils */
final class AzureDevOpsGitUtils {

	/** Returns the repository URI for the provided credentials */
	public static URI getGitRepoUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration,
			Logger interactionLogger) throws ProjectConfigurationException, RepositoryException {
		try {
			String repositoryPath = connectorConfiguration.getOptionValue("Repository Path");
			// Client errors are raised as ProjectConfigurationException here, whereas the
			// connector descriptor builds its client with ConnectorValidationException.
			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryPath,
					ProjectConfigurationException::new, interactionLogger);
			String repoUrl = client.getRepository(client.getRepositoryPath()).getRemoteUrl();
			return UrlUtils.parseUri(repoUrl);
		} catch (ServiceCallException e) {
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		}
	}

	private AzureDevOpsGitUtils() {
		// Throwing here blocks instantiation even through reflection, so only the static method is
		// usable.
		throw new UtilsInstantiationNotSupportedException();
	}

}
