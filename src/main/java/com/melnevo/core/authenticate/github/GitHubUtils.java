package com.melnevo.core.authenticate.github;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for GitHub (public GitHub and GitHub Enterprise servers). */
public final class GitHubUtils {

	/** The host of public GitHub. */
	private static final String PUBLIC_GITHUB_HOST = "github.com";

	/** Owner and repository name at the end of a repository URL. */
	private static final Pattern REPOSITORY_URL_PATTERN = Pattern
			.compile("^(?:https?://|git@)[^/:]+[/:]+(?:.*/)?([^/]+)/([^/]+?)(?:\\.git)?/?$");

	private GitHubUtils() {
		// static only
	}

	/** Creates a client of public GitHub's API authenticated with the OAuth token. */
	public static GitHubClient createOAuthClient(String token) {
		GitHubClient client = new GitHubClient();
		client.setOAuth2Token(token);
		return client;
	}

	/** Returns the base URL of the REST API of the GitHub server of the URL (public GitHub or Enterprise). */
	public static String getApiBaseUrl(String gitHubUrl) {
		URI uri = URI.create(StringUtils.ensureEndsWith(gitHubUrl.strip(), "/"));
		String host = uri.getHost();
		if (host == null || host.equalsIgnoreCase(PUBLIC_GITHUB_HOST) || host.equalsIgnoreCase("api.github.com")) {
			return "https://api.github.com/";
		}
		return uri.getScheme() + "://" + uri.getAuthority() + "/api/v3/";
	}

	/** Returns owner (user or organization) and name of the repository of the URL. */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		Matcher matcher = REPOSITORY_URL_PATTERN.matcher(url.strip());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(matcher.group(1), matcher.group(2)));
	}

	/** Returns the GitHub connector of the project if it has exactly one. */
	public static Optional<ConnectorConfiguration> getSingleGithubConnector(ProjectConfiguration configuration) {
		List<ConnectorConfiguration> connectors = configuration.getConnectorsByType(ERepositoryConnector.GITHUB);
		if (connectors.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(connectors.get(0));
	}

	/** Returns all configured GitHub Apps. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		return GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
	}

	/**
	 * Returns the configured GitHub App if there is exactly one.
	 *
	 * @throws X
	 *             (created by the factory from a message) if there is none or several.
	 */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		List<GitHubApplicationDescription> applications = loadAllConfiguredApplications(optionIndex);
		if (applications.size() != 1) {
			throw exceptionFactory.apply(applications.isEmpty() ? "No GitHub App is configured."
					: "Several GitHub Apps are configured; the App must be given.");
		}
		return applications.get(0);
	}

	/**
	 * Returns the user of the given GitHub login, creating it if it does not exist: users of a GitHub organization log
	 * in with GitHub, so they have no password in Melnevo.
	 */
	public static Optional<User> updateOrImportUser(String userName, NamedServer<GitHubOrganizationDescription> server,
			UserIndex userIndex, IMessageBroker messageBroker) throws StorageException {
		User user = userIndex.getUser(userName);
		if (user == null) {
			user = new User(userName, userName, null, null, GitHubAuthenticator.IDENTIFIER + ":" + server.getName());
		}
		user.setAdditionalField("github.server", server.getName());
		userIndex.setUser(user, messageBroker);
		return Optional.of(user);
	}

	/** Returns the authentication tool of GitHub organizations. */
	public static EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}
}
