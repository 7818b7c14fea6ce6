package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;

import java.util.function.BiFunction;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.version.Version;

/**
 * Provides utils for generic GitHub app based connector validation.
 */
public final class AppBasedGithubConnectorValidationUtils {

	/**
	 * Kept in line with the 2.14.0 stated in the outdated-server message below; change both
	 * together.
	 */
	private static final Version MINIMUM_SUPPORTED_GITHUB_ENTERPRISE_VERSION = new Version(2, 14);

	/** Checks whether the user is a collaborator of repository or not. */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription, String password,
											   PlatformRepositoryIdentifier repositoryId,
											   ConfigurationInitializationContext context, Logger interactionLogger)
			throws ConnectorValidationException {
		// The collaborator check applies only while a project is being created; other
		// initialization reasons, such as reloading an existing configuration, pass unchecked.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			return;
		}

		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		// Creating a project needs a known user to check against, so a context with no username is
		// rejected rather than skipped.
		if (context.getUsername().isEmpty()) {
			throw new ConnectorValidationException(
					"May not create GitHub connector from a context without username!");
		}

		checkUserIsCollaborator(applicationDescription, password, repositoryId, context.getUsername().get(),
				interactionLogger);
	}

	/** Checks whether the user is a collaborator of repository or not. */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription, String password,
											   PlatformRepositoryIdentifier repositoryId, String username,
											   Logger interactionLogger) throws ConnectorValidationException {
		// Checked again here because this overload can be called directly, not only through the
		// context-based one.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		// Builds a fresh client from the application description and password for this single
		// check.
		checkUserIsCollaborator(applicationDescription,
				new GitHubPullRequestClient(applicationDescription, password, interactionLogger), repositoryId,
				username);
	}

	/** Checks whether the user is a collaborator of repository or not. */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
											   GitHubPullRequestClient client,
											   PlatformRepositoryIdentifier repositoryId,
											   String username) throws ConnectorValidationException {
		// Each overload repeats the skip flag, so whichever entry point is used, the flag disables
		// the check.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		try {
			if (!client.isUserCollaborator(repositoryId, username)) {
				throw new ConnectorValidationException(
						"Your user " + username + " is not a collaborator for repository " + repositoryId +
								" and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (ServiceCallException e) {
			// Service failures are reported as validation failures, so callers handle only one
			// exception type.
			throw new ConnectorValidationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	/** Check whether the used GitHub Enterprise Version is supported (min supported version 2.14) */
	public static void checkServerVersion(GitHubApplicationDescription applicationDescription, String password,
										  BiFunction<Version, String, Boolean> isOutdated, Logger interactionLogger)
			throws ConnectorValidationException {
		if (applicationDescription.isPublicGitHub()) {
			// only GitHub Enterprise instances are version checked
			return;
		}

		// GitHubPullRequestClient only used to communicate with GitHub Enterprise servers
		GitHubPullRequestClient client = new GitHubPullRequestClient(applicationDescription, password,
				interactionLogger);

		try {
			// A null installed version means the meta endpoint gave no usable version, which is
			// handled just below.
			String version = client.getMetaInfoForEnterpriseInstance().installedVersion();

			if (version == null) {
				// we can't do much if the version is not supplied or not available,
				// so the version check is skipped.
				interactionLogger.info("Could not determine GitHub Enterprise Server version from the meta endpoint. Skipping version check.");
				return;
			}


			// The caller's isOutdated decides the comparison; here it receives the minimum version
			// first and the server's version string second.
			if (isOutdated.apply(MINIMUM_SUPPORTED_GITHUB_ENTERPRISE_VERSION, version)) {
				throw new ConnectorValidationException(
						"Minimum required GitHub Enterprise version is 2.14.0. " +
								"Please update your server from version " + version + " to be able to use this connector.");
			}
		} catch (ServiceCallException e) {
			// The underlying service error is kept as the cause, and its message is repeated for
			// the user.
			throw new ConnectorValidationException("Determining GitHub's instance version failed: " + e.getMessage(), e);
		}

	}

	/**
	 * Utility class holding only static methods; instantiating it, even by reflection, throws.
	 */
	private AppBasedGithubConnectorValidationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
