package com.melnevo.core.authenticate.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Client of the GitHub App API of one configured GitHub App: its installations, their repositories and installation
 * tokens.
 */
public class GitHubAppClient extends GithubMachineManClient {

	private final @Nullable Logger interactionLogger;

	/** Constructor. */
	public GitHubAppClient(GitHubApplicationDescription applicationDescription, AccessTokenIndex accessTokenIndex,
			@Nullable Logger interactionLogger) {
		super(applicationDescription, accessTokenIndex);
		this.interactionLogger = interactionLogger;
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		List<Installation> installations = getAppInstallations();
		if (interactionLogger != null) {
			interactionLogger.debug("The GitHub App has {} installations", installations.size());
		}
		return installations;
	}
}
