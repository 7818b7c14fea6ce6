package com.melnevo.index.repository.git.bitbucket.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves Bitbucket Cloud repository paths to their UUID form, using a process-wide cache of all
 * repositories reachable through the installed apps.
 */
public class CachingRepositoryFullNameProvider {

	private static final String ALL_REPOSITORIES_KEY = "all-repositories";
	private static final String UUID_REFERENCE_REGEX = "\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}";
	private static final Pattern UUID_FULL_NAME_PATTERN = Pattern
			.compile(UUID_REFERENCE_REGEX + "/" + UUID_REFERENCE_REGEX);
	private static final Duration CACHE_RETENTION_TIME = Duration.ofMinutes(15);
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds a single entry under ALL_REPOSITORIES_KEY; after 15 minutes it is reloaded, so new
	 * repositories can take up to that long to become resolvable.
	 */
	private static final Cache<String, Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>>> repositoriesCache = CacheBuilder
			.newBuilder().expireAfterWrite(CACHE_RETENTION_TIME).build();

	/**
	 * Takes a Bitbucket Cloud repository full name of format {workspace-slug}/{repository-slug} and returns
	 * its full name of format {workspace-UUID}/{repository-UUID} using a cached list of repositories and workspaces.
	 */
	public static String getRepositoryUuidFullName(String fullName, GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException, ServiceCallException {

		// if we already have a full name in UUID format, there is nothing to do for us
		if (UUID_FULL_NAME_PATTERN.matcher(fullName).matches()) {
			// Already in UUID form, so no server call or cache load happens.
			return fullName;
		}

		return getRepositoryUuidFullName(fullName, getWorkspaceToRepositoriesMap(globalStorageSystem));
	}

	/**
	 * Constructs a map from workspaces to the list of repositories available in them. This information is needed to
	 * resolve UUIDs of workspaces and repositories.
	 */
	private static Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> computeWorkspaceToRepositoriesMap(
			List<BitbucketCloudRepository> repositories) {
		Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap = new HashMap<>();
		repositories
				.forEach(repo -> workspaceToRepositoriesMap.computeIfAbsent(repo.getWorkspace(), k -> new ArrayList<>()).add(repo));
		LOGGER.debug("Map of workspaces to repositories: " + workspaceToRepositoriesMap);
		return workspaceToRepositoriesMap;
	}

	/**
	 * Retrieves the {@code Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>>}, firstly from the cache, or
	 * otherwise
	 * from the server.
	 *
	 * @return The cached map or a map retrieved from the server.
	 */
	private static Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> getWorkspaceToRepositoriesMap(
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		try {
			// Loading happens on the first miss, and concurrent callers wait for that one load. A
			// failure while loading is not cached and surfaces as ProjectConfigurationException.
			return repositoriesCache.get(ALL_REPOSITORIES_KEY,
					() -> computeWorkspaceToRepositoriesMap(loadRepositoriesFromServer(globalStorageSystem)));
		} catch (ExecutionException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns the list of all repositories available via the installed apps. */
	private static List<BitbucketCloudRepository> loadRepositoriesFromServer(GlobalStorageSystem globalStorageSystem)
			throws ServiceCallException {
		try {
			BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
					.openGlobalIndex(BitbucketCloudInstallationIndex.class);
			List<BitbucketCloudInstallationIndex.BitbucketInstallation> installations = installationIndex
					.getAllInstallations();

			List<BitbucketCloudRepository> result = new ArrayList<>();
			// One listing per installation; the installation username is used as the workspace
			// name. A failure in any installation aborts the whole load.
			for (BitbucketCloudInstallationIndex.BitbucketInstallation installation : installations) {
				BitbucketCloudClient client = new BitbucketCloudClient(installation,
						globalStorageSystem.openGlobalIndex(AccessTokenIndex.class), LOGGER);
				List<BitbucketCloudRepository> repositoriesInWorkspace = client
						.getRepositoriesInWorkspace(installation.getInstallationUsername());
				LOGGER.debug("Repositories for workspace '" + installation.getInstallationUsername()
						+ "': " + repositoriesInWorkspace);
				result.addAll(repositoriesInWorkspace);
			}

			return result;
		} catch (StorageException | JsonSerializationException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Takes a Bitbucket Cloud repository full name of format {workspace-slug}/{repository-slug} or of format
	 * {workspace-UUID}/{repository-UUID} and returns its full name using UUIDs.
	 */
	private static String getRepositoryUuidFullName(String fullName,
			Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap)
			throws ProjectConfigurationException {
		// The limit of 2 keeps any further slashes inside the repository part; "ws/a/b" yields
		// "ws" and "a/b".
		String[] parts = fullName.split("/", 2);
		if (parts.length != 2) {
			throw new ProjectConfigurationException(
					"Expected %s (%s) to contain a '/'".formatted("Repository Path", fullName));
		}

		LOGGER.debug("Resolving UUIDs for " + fullName +
				". Using " + parts[0] + " for workspace and " + parts[1] + " for repository. Lookup in "
				+ workspaceToRepositoriesMap);
		for (BitbucketCloudWorkspace workspace : workspaceToRepositoriesMap.keySet()) {
			// Either the slug or the UUID is accepted for the workspace part, so mixed forms such
			// as "{uuid}/repo-slug" also resolve.
			if (workspace.getSlug().equals(parts[0]) || workspace.getUuid().equals(parts[0])) {

				// Workspaces come from a hash map, so if two workspaces match, which one wins is
				// not defined.
				return workspace.getUuid() + "/" + getRepositoryUuidFromSlug(workspaceToRepositoriesMap.get(workspace), parts[1]);
			}
		}
		throw new ProjectConfigurationException(
				"Could not resolve UUIDs of Bitbucket cloud repository or workspace: " + fullName);
	}

	private static String getRepositoryUuidFromSlug(
			List<BitbucketCloudRepository> repositories,
			String repositorySlug) throws ProjectConfigurationException {
		for (BitbucketCloudRepository repository : repositories) {
			// The slug may be null, so it is checked before comparing; the UUID is assumed to be
			// present.
			if (repository.getUuid().equals(repositorySlug) || (repository.getSlug() != null && repository.getSlug()
					.equals(repositorySlug))) {
				return repository.getUuid();
			}
		}

		throw new ProjectConfigurationException(
				"Could not resolve UUID of Bitbucket cloud repository: " + repositorySlug);
	}
}
