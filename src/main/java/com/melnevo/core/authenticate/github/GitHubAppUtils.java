package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Access to the GitHub Apps configured in the server options. */
public final class GitHubAppUtils {

	private GitHubAppUtils() {
		// static only
	}

	/** Returns all configured GitHub Apps. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		List<GitHubApplicationDescription> applications = new ArrayList<>();
		for (IOption option : ServerOptionRegistry
				.getServerMultiOptionAll(ESsoAuthenticatorType.GITHUB.getOptionId(), optionIndex).values()) {
			if (option instanceof GitHubApplicationDescription description) {
				applications.add(description);
			}
		}
		return applications;
	}

	/**
	 * Returns the configured GitHub App with the given id on the GitHub server of the given URL.
	 *
	 * @throws X
	 *             (created by the factory from a message) if there is no such app.
	 */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(String appId,
			String gitHubServerUrl, ServerOptionIndex optionIndex, Function<String, X> exceptionFactory)
			throws X, StorageException {
		String normalizedUrl = StringUtils.stripSuffix(gitHubServerUrl, "/");
		for (GitHubApplicationDescription description : loadAllConfiguredApplications(optionIndex)) {
			if (description.appId.equals(appId)
					&& StringUtils.stripSuffix(description.serverUrl, "/").equalsIgnoreCase(normalizedUrl)) {
				return description;
			}
		}
		throw exceptionFactory.apply("No GitHub App with id " + appId + " is configured for " + gitHubServerUrl);
	}
}
