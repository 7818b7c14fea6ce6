/*
 * Serves REST endpoints for configured GitHub Apps, both guarded by the project-configuration
 * permission. One lists the distinct server URLs of the configured apps. The other validates one
 * app, builds a client for it and gathers the full names of the repositories of every
 * installation. An installation that turns out to be suspended or deleted does not fail the
 * request but adds one readable placeholder entry, while any other client error propagates.
 */
package com.melnevo.service.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/github")
public class GitHubAppInstallationsService extends GitHubServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Collect URLs of all installed GitHub Apps.",
			description = "Returns URLs by setup GitHub Apps.", tags = {"Repositories"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Path("urls")
	public String[] getGitHubAppUrls() throws StorageException {
		// Uses every configured description, valid or not; apps sharing a server URL yield one
		// entry, in first-seen order.
		return getGitHubApplicationDescriptions().stream().map(app -> app.serverUrl).distinct()
				.toArray(String[]::new);
	}

	@GET
	@Operation(summary = "Get Repositories the GitHub App has Access to",
			description = "Returns list of repositories of the installed GitHub App.",
			tags = {"Repositories"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Path("repositories")
	public String[] getGitHubAppInstallationRepositories(@QueryParam("appId") String appId)
			throws StorageException, ServiceCallException {
		// Runs before the client is built, so a missing or misconfigured app gives a 400 with the
		// reason appended rather than a storage error; a null appId matches no app and is reported
		// as not configured.
		Optional<String> appValidationError = getGitHubApplicationValidationError(appId);
		if (appValidationError.isPresent()) {
			throw new BadRequestException(
					"The GitHub App is not correctly configured. Please verify the app configuration, save it, and try again: " +
							appValidationError.get());
		}

		GitHubAppClient githubAppClient = getGithubAppClient(appId);
		List<Installation> installations = githubAppClient.getAllInstallations();

		List<String> repositoryNames = new ArrayList<>();
		// Names from all installations are concatenated in installation order, and duplicates
		// across installations are kept.
		for (Installation installation : installations) {
			repositoryNames.addAll(getRepositoriesForInstallation(installation, appId, githubAppClient));
		}

		return repositoryNames.toArray(String[]::new);
	}

	private static List<String> getRepositoriesForInstallation(Installation installation, String appId,
	                                                           GitHubAppClient githubAppClient)
			throws ServiceCallException, StorageException {
		try {
			List<InstallationRepository> repositories = githubAppClient.getInstallationRepositories(installation.getId())
					.getRepositories();
			return CollectionUtils.map(repositories, InstallationRepository::getFullName);
		} catch (ServiceCallException e) {
			String accountName = installation.getAccountName();
			// A 403 counts as suspension only when its message mentions "suspended"; other 403s
			// fall through to the re-throw.
			if (e.getStatusCode() == 403 && e.getMessage().contains("suspended")) {
				return List
						.of(createMessageForSuspendedOrDeletedInstallation(appId, installation.getId(), accountName, e,
								"suspended"));
			} else if (e.isHttp404()) {
				// For example, a deleted installation of account "alpha" contributes the single
				// entry "alpha (installation deleted)" in place of its repositories.
				return List
						.of(createMessageForSuspendedOrDeletedInstallation(appId, installation.getId(), accountName, e,
								"deleted"));
			}
			throw e; // unexpected error: re-throw
		}
	}

	private static String createMessageForSuspendedOrDeletedInstallation(String appId, long installationId,
	                                                                     String accountName, ServiceCallException e,
	                                                                     String suspendedOrDeleted) {
		// The exception is the fourth argument for three placeholders, so Log4j records it as the
		// throwable with its stack trace.
		LOGGER.error("Installation '{}' of app '{}' has been {}.", installationId, appId, suspendedOrDeleted, e);
		return accountName + " (installation " + suspendedOrDeleted + ")";
	}

	/**
	 * The base class hands this logger to each GitHubAppClient it builds.
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

}
