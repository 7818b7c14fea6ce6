package com.melnevo.core.authenticate.github.index;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rebuilds the {@link GitHubInstallationIndex} from the installations that all configured GitHub Apps report: every
 * installation is (re-)recorded for its organization or user, and entries of organizations or users no app is
 * installed for any more are removed.
 */
public final class GitHubInstallationIndexSynchronizer {

	private GitHubInstallationIndexSynchronizer() {
		// static utility
	}

	/**
	 * Asks every configured GitHub App for its installations and brings the installation index in line with them.
	 * Apps that cannot be reached are logged and skipped; their entries stay as they are.
	 */
	public static void performFullInstallationIndexSynchronisation(ServerOptionIndex serverOptionIndex,
			GitHubInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex, Logger logger)
			throws StorageException {
		List<GitHubApplicationDescription> applications = GitHubAppUtils
				.loadAllConfiguredApplications(serverOptionIndex);
		Set<String> seenOrganizationKeys = new HashSet<>();
		Set<String> serverUrlsOfFailedApps = new HashSet<>();
		for (GitHubApplicationDescription application : applications) {
			String serverUrl = application.serverUrl;
			List<Installation> installations;
			GitHubAppClient client = new GitHubAppClient(application, accessTokenIndex, logger);
			try {
				installations = client.getAllInstallations();
			} catch (ServiceCallException | RuntimeException e) {
				logger.warn("Could not load the installations of GitHub App {} on {}: {}", application.appId,
						serverUrl, e.getMessage(), e);
				serverUrlsOfFailedApps.add(serverUrl);
				continue;
			}
			for (Installation installation : installations) {
				installationIndex.addInstallation(serverUrl, installation.getAccountName(), installation.getId(),
						installation.getAppId());
				recordRepositories(client, installationIndex, installation.getId(), logger);
				seenOrganizationKeys
						.add(GitHubInstallationIndex.createOrganisationKey(serverUrl, installation.getAccountName()));
			}
			logger.debug("GitHub App {} on {} has {} installations", application.appId, serverUrl,
					installations.size());
		}

		for (String organizationKey : installationIndex.listInstalledOrganizationsOrUsers()) {
			if (seenOrganizationKeys.contains(organizationKey)) {
				continue;
			}
			removeStaleEntry(installationIndex, organizationKey, serverUrlsOfFailedApps, logger);
		}
	}

	/** Records the repositories the installation can access; kept as they are if GitHub cannot be asked. */
	private static void recordRepositories(GitHubAppClient client, GitHubInstallationIndex installationIndex,
			long installationId, Logger logger) throws StorageException {
		try {
			installationIndex.setRepositoriesForInstallation(installationId, client
					.getInstallationRepositories(installationId).getRepositories().stream()
					.map(InstallationRepository::getFullName).toList());
		} catch (ServiceCallException | RuntimeException e) {
			logger.warn("Could not load the repositories of GitHub App installation {}: {}", installationId,
					e.getMessage(), e);
		}
	}

	private static void removeStaleEntry(GitHubInstallationIndex installationIndex, String organizationKey,
			Set<String> serverUrlsOfFailedApps, Logger logger) throws StorageException {
		for (String serverUrl : serverUrlsOfFailedApps) {
			if (organizationKey.startsWith(GitHubInstallationIndex.createOrganisationKey(serverUrl, ""))) {
				// The app serving this entry could not be asked; keep what we know.
				return;
			}
		}
		// keys have the form <prefix><server url><separator><organization or user>
		String emptyKey = GitHubInstallationIndex.createOrganisationKey("", "");
		String keyPrefix = emptyKey.substring(0, emptyKey.length() - 1);
		char separatorChar = emptyKey.charAt(emptyKey.length() - 1);
		int separator = organizationKey.lastIndexOf(separatorChar);
		if (!organizationKey.startsWith(keyPrefix) || separator < keyPrefix.length()) {
			return;
		}
		String serverPart = organizationKey.substring(keyPrefix.length(), separator);
		String organization = organizationKey.substring(separator + 1);
		logger.info("Removing GitHub installation entry of {} on {}: no configured app is installed there any more",
				organization, serverPart);
		installationIndex.removeInstallation(serverPart, organization);
	}
}
