package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for mapping organizations or users to installations and applications for the GitHub App Authentication.
 */
@Index(name = GitHubInstallationIndex.NAME, options = {
		EStorageOption.BACKUP, }, valueClasses = { String.class })
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "github-installations";

	/** Key prefix to query the installation id for an organization or user. */
	private static final String ORGANISATION_TO_INSTALLATION_PREFIX = "o2i:";

	/** Key prefix to query the app id for an installation id. */
	private static final String INSTALLATION_TO_APP_PREFIX = "i2a:";

	/** Key prefix to query the repositories ("owner/name", newline separated) an installation can access. */
	private static final String INSTALLATION_TO_REPOSITORIES_PREFIX = "i2r:";

	/** Separates the server URL from the organization or user in a key. */
	private static final String SEPARATOR = "#";

	/** Constructor */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the installation ID for a given organization or user.
	 */
	public OptionalLong getInstallationForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		byte[] installationId = store
				.getWithString(createOrganisationKey(getCanonicalServerUrl(githubServerUrl), organizationOrUser));
		if (installationId == null) {
			return OptionalLong.empty();
		}
		// Stored values are longs encoded by ByteArrayUtils.longToByteArray and decoded with the
		// matching call.
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(installationId));
	}

	/**
	 * Returns the App ID for a given organization or user.
	 */
	public OptionalLong getAppIdForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		// Normalizing the URL here is repeated in the callee and in createOrganisationKey; this is
		// harmless because removing the trailing slash again changes nothing.
		OptionalLong installationId = getInstallationForOrganization(getCanonicalServerUrl(githubServerUrl),
				organizationOrUser);
		if (installationId.isEmpty()) {
			return OptionalLong.empty();
		}

		return getAppIdForInstallation(installationId.getAsLong());
	}

	/**
	 * Returns the App ID for a given installation ID.
	 */
	public OptionalLong getAppIdForInstallation(Long installationId) throws StorageException {
		byte[] appId = store.getWithString(createInstallationKey(installationId));
		if (appId == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(appId));
	}

	/** Returns the App ID for the given installation ID. */
	public OptionalLong getAppId(LongKey installationId) throws StorageException {
		return getAppIdForInstallation(installationId.value());
	}

	/** Returns the installations of the given organization or user (at most one is recorded per organization). */
	public Set<Long> getInstallationsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
		OptionalLong installationId = getInstallationForOrganization(key.gitHubServerUrl(), key.organizationOrUser());
		return installationId.isPresent() ? Set.of(installationId.getAsLong()) : Set.of();
	}

	/** Returns the repositories ("owner/name") the given installation can access. */
	public Set<String> getRepositoriesForInstallation(long installationId) throws StorageException {
		byte[] repositories = store.getWithString(INSTALLATION_TO_REPOSITORIES_PREFIX + installationId);
		if (repositories == null) {
			return Set.of();
		}
		return new HashSet<>(StringUtils.splitLinesAsList(StringUtils.bytesToString(repositories)));
	}

	/** Records the repositories ("owner/name") the given installation can access. */
	public void setRepositoriesForInstallation(long installationId, Collection<String> repositories)
			throws StorageException {
		store.putWithString(INSTALLATION_TO_REPOSITORIES_PREFIX + installationId,
				StringUtils.stringToBytes(String.join("\n", repositories)));
	}

	/** Removes the given repositories from those the installation can access. */
	public void removeRepositoriesFromInstallation(long installationId, List<String> repositories)
			throws StorageException {
		Set<String> remaining = new HashSet<>(getRepositoriesForInstallation(installationId));
		remaining.removeAll(repositories);
		setRepositoriesForInstallation(installationId, remaining);
	}

	/**
	 * Returns all installationIDs associated with a github app.
	 */
	public List<Long> getInstallationIdsForAppId(Long appId) throws StorageException {
		List<Long> installations = new ArrayList<Long>();
		// All installation-to-app entries are scanned, so the cost grows with the number of
		// installations.
		Set<Entry<byte[], byte[]>> entries = store.getEntriesStartingWith(INSTALLATION_TO_APP_PREFIX).toMap()
				.entrySet();
		for (Entry<byte[], byte[]> entry : entries) {
			if (ByteArrayUtils.byteArrayToLong(entry.getValue()) == appId.longValue()) {
				OptionalLong installationId = OptionalLong.of(
						Long.parseLong(StringUtils.bytesToString(entry.getKey()).substring(INSTALLATION_TO_APP_PREFIX.length())));
				if (installationId.isPresent()) {
					installations.add(installationId.getAsLong());
				}
			}
		}

		return installations;
	}

	/**
	 * Adds an installation to the index. Adds a new mapping from organisation or user name to an installation id and
	 * the installation id to the app id
	 */
	public void addInstallation(String githubServerUrl, String organizationOrUser, long installationId, long appId)
			throws StorageException {
		addInstallations(
				PairList.from(createOrganisationKey(getCanonicalServerUrl(githubServerUrl), organizationOrUser),
						installationId),
				PairList.from(createInstallationKey(installationId), appId));
	}

	/**
	 * Adds installations to the index. Adds a list of new mapping from organisation or user name to an installation id
	 * and the installation id to the app id
	 */
	public void addInstallations(PairList<String, Long> organizationOrUserToInstallationId,
								 PairList<String, Long> installationIdToAppId) throws StorageException {
		// The two batches are written separately, so a failure after the first leaves organization
		// mappings with no app mapping.
		store.putWithStrings(organizationOrUserToInstallationId.mapSecond(ByteArrayUtils::longToByteArray));
		store.putWithStrings(installationIdToAppId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Removes an installation from the index. Deletes the organisation or user name as well as the installation id */
	public void removeInstallation(String githubServerUrl, String organizationOrUser) throws StorageException {
		String canonicalServerUrl = getCanonicalServerUrl(githubServerUrl);
		// The installation id is read before the organization key is deleted, because the lookup
		// uses that key.
		OptionalLong installationId = getInstallationForOrganization(canonicalServerUrl, organizationOrUser);
		store.removeWithString(createOrganisationKey(canonicalServerUrl, organizationOrUser));
		if (installationId.isPresent()) {
			// The installation-to-app entry is removed even if other organizations still map to
			// the same installation.
			store.removeWithString(createInstallationKey(installationId.getAsLong()));
			store.removeWithString(INSTALLATION_TO_REPOSITORIES_PREFIX + installationId.getAsLong());
		}
	}

	/**
	 * Returns all the organizations and users that have this application installed.
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Returned strings are full keys, including the "o2i:" prefix and the server URL before
		// the "#" separator.
		return StorageUtils.listStringKeys(store).stream()
				.filter(entry -> entry.startsWith(ORGANISATION_TO_INSTALLATION_PREFIX)).collect(Collectors.toList());
	}

	/** Returns the installation ID of each organization or user (keyed by "server URL#organization or user"). */
	public Map<String, Long> getAllOrganisationInstallations() throws StorageException {
		return getAllWithPrefix(ORGANISATION_TO_INSTALLATION_PREFIX, ByteArrayUtils::byteArrayToLong);
	}

	/** Returns the App ID of each installation ID. */
	public Map<String, Long> getAllAppInstallations() throws StorageException {
		return getAllWithPrefix(INSTALLATION_TO_APP_PREFIX, ByteArrayUtils::byteArrayToLong);
	}

	/** Returns the repositories ("owner/name") each installation ID can access. */
	public Map<String, List<String>> getAllRepositoryInstallations() throws StorageException {
		return getAllWithPrefix(INSTALLATION_TO_REPOSITORIES_PREFIX,
				value -> StringUtils.splitLinesAsList(StringUtils.bytesToString(value)));
	}

	/** Returns the installation IDs of each App ID. */
	public Map<Long, List<Long>> getAllInstalledApps() throws StorageException {
		Map<Long, List<Long>> installationsByApp = new TreeMap<>();
		getAllAppInstallations().forEach((installationId, appId) -> installationsByApp
				.computeIfAbsent(appId, id -> new ArrayList<>()).add(Long.parseLong(installationId)));
		return installationsByApp;
	}

	/** Returns the values of all keys with the given prefix, by the key without the prefix. */
	private <T> Map<String, T> getAllWithPrefix(String prefix, Function<byte[], T> valueParser)
			throws StorageException {
		Map<String, T> result = new TreeMap<>();
		for (Pair<byte[], byte[]> entry : store.getEntriesStartingWith(prefix)) {
			result.put(StringUtils.bytesToString(entry.getFirst()).substring(prefix.length()),
					valueParser.apply(entry.getSecond()));
		}
		return result;
	}

	/**
	 * Creates a key in the index from a pair of a GitHub server URL and an organization or user.
	 */
	public static String createOrganisationKey(String githubServerUrl, String organizationOrUser) {
		return ORGANISATION_TO_INSTALLATION_PREFIX + getCanonicalServerUrl(githubServerUrl) + SEPARATOR
				+ organizationOrUser;
	}

	/**
	 * Creates a key in the index from an installation ID.
	 */
	public static String createInstallationKey(long installationId) {
		return INSTALLATION_TO_APP_PREFIX + installationId;
	}

	private static String getCanonicalServerUrl(String githubServerUrl) {
		return StringUtils.stripSuffix(githubServerUrl, "/");
	}

}
