/*
 * Resolves the HTTP clone URI of a configured Bitbucket Server repository. getRepositoryUri reads
 * the "Repository Path" connector option, turns it into a repository identifier, builds a client
 * from the account's URI, username and password, asks the server for that repository and parses
 * its HTTP clone URL. Configuration problems (no path, an unparsable URL) surface as
 * ProjectConfigurationException, while server call failures and a repository without a clone URL
 * surface as RepositoryException.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

final class BitbucketDataCenterGitUtils {
	public static @NonNull URI getRepositoryUri(@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials, @NonNull Logger interactionLogger)
			throws RepositoryException, ProjectConfigurationException {
		// A missing option fails here, before the client is built or any server request is made.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = Optional
				.ofNullable(connectorConfiguration.getOptionValue("Repository Path"))
				.map(BitbucketServerRepositoryIdentifier::fromRepositoryPath)
				.orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));

		BitbucketServerClient client = new BitbucketServerClient(
				credentials.uri,
				credentials.username,
				credentials.password,
				interactionLogger
		);

		try {
			// getHttpCloneUrl yields an Optional; when the server reports no HTTP clone URL, the
			// error names the repository identifier.
			String url = client.getBitbucketRepository(
							repositoryIdentifier
					).getHttpCloneUrl()
					.orElseThrow(() -> new RepositoryException("Could not retrieve clone URL for repository: "
							+ repositoryIdentifier));
			return UrlUtils.parseUri(url);
		} catch (URISyntaxException e) {
			// A clone URL the server returned but that does not parse is reported as a
			// configuration error.
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			// Service failures while fetching the repository are wrapped so callers only deal with
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

	private BitbucketDataCenterGitUtils() {
		// Throwing here makes even reflective instantiation fail.
		throw new UtilsInstantiationNotSupportedException();
	}
}
