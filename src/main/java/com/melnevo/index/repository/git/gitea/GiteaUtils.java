/*
 * Shared Gitea lookups. getRepositoryCloneUrl asks the API for a repository's clone URL.
 * getRepositoryCloneUri builds a client from an account, reads the repository path option and
 * parses the returned URL into a URI. The branch and files retrievers use the URI variant, while
 * the connector descriptor calls the URL variant with its own client.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

public final class GiteaUtils {

	public static final String MAIN_BRANCH = "main";

	public static String getRepositoryCloneUrl(GiteaClient client, String repositoryName) throws ConnectorValidationException {
		GiteaRepository repository;
		try {
			repository = client.getRepository(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName));
		} catch (ServiceCallException e) {
			// API failures, including an unknown repository, become ConnectorValidationException
			// with the original cause.
			throw new ConnectorValidationException(e);
		}
		// A repository without a clone URL fails with a message naming the path, rather than
		// returning null.
		return Optional.ofNullable(repository.cloneUrl())
				.orElseThrow(
						() -> new ConnectorValidationException("Could not retrieve clone URL for repository: " + repositoryName));
	}

	public static URI getRepositoryCloneUri(@NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials,
			@NonNull Logger logger) throws ProjectConfigurationException, RepositoryException {
		// The client's server address is the account's URI, not a connector option.
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, logger);

		// The option is looked up by its display name, and a missing value fails before any API
		// request.
		String repositoryPath = Optional.ofNullable(connectorConfiguration.getOptionValue("Repository Path")).orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));
		String url = getRepositoryCloneUrl(client, repositoryPath);
		try {
			return UrlUtils.parseUri(url);
		} catch (URISyntaxException e) {
			// A malformed clone URL returned by the server is reported as a RepositoryException.
			throw new RepositoryException(e);
		}
	}

	private GiteaUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
