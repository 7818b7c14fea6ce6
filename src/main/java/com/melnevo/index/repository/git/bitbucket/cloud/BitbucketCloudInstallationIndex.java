package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Index that holds all installations of this service. With this information, the cloud instance can request additional
 * information via the API.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME, options = EStorageOption.BACKUP, valueClasses = {
		BitbucketCloudInstallationIndex.BitbucketInstallation.class })
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String NAME = "bitbucket-installations";

	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Retrieves all app installations. */
	public List<BitbucketInstallation> getAllInstallations() throws StorageException {
		List<BitbucketInstallation> result = new ArrayList<>();

		// Only the username entries are scanned, so each installation appears once even though it
		// is also stored under its client key.
		PairList<byte[], byte[]> pairs = store.getEntriesStartingWith(USERNAME_KEY_PREFIX);
		for (Pair<byte[], byte[]> pair : pairs) {
			result.add(StorageUtils.deserialize(pair.getSecond()));
		}

		return result;
	}

	/**
	 * Stores the given app installation. This includes a mapping by cloud username as well as client key, so the
	 * installations can be looked up via both keys.
	 */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// Each installation is written under two keys, so a lookup by username and a lookup by
		// client key both find it. Adding again with the same keys overwrites the earlier value.
		addInstallations(
				PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation)
			throws StorageException {
		store.putWithStrings(keyToInstallation.mapSecond(StorageUtils::serialize));
	}

	/**
	 * Removes the given app installation. This removes the mappings by username as well as by client key.
	 */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Both keys are taken from the given installation. If its username or client key has
		// changed since it was stored, the old entry stays in the store.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/** Returns the installation information for a given Bitbucket Cloud (team or user) name. */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(
			String installationTeamOrUsername) throws StorageException {
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/** Returns the installation information for a given client key. */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		// A missing key comes back as null and is mapped to an empty Optional, never to an
		// exception.
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StorageUtils.deserialize(value));
	}

	// The two prefixes keep username and client key entries apart within the one store, so a
	// prefix scan on one never returns the other.
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	private static String generateUsernameIndexKey(String username) {
		return USERNAME_KEY_PREFIX + username;
	}

	private static String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/** App installation information for Bitbucket Cloud. */
	@IndexValueClass(containedInBackup = true)
	public static class BitbucketInstallation implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private String clientKey;

		@JsonProperty
		private @Nullable String sharedSecret;

		@JsonProperty
		private Principal principal;

		public String getClientKey() {
			return clientKey;
		}

		public @Nullable String getSharedSecret() {
			return sharedSecret;
		}

		/**
		 * The username is the principal's uuid, so lookups by "team or username" actually match on
		 * that uuid.
		 */
		public String getInstallationUsername() {
			return principal.getUsername();
		}

		// used for deserialization
		public BitbucketInstallation() {
		}

		/**
		 * The username is stored as the principal uuid, which is the value the username key is
		 * built from.
		 */
		BitbucketInstallation(String username, String clientKey, String sharedSecret) {
			this.principal = new Principal();
			principal.uuid = username;
			this.clientKey = clientKey;
			this.sharedSecret = sharedSecret;
		}
	}

	@IndexValueClass(containedInBackup = true)
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private String uuid;

		public String getUsername() {
			return uuid;
		}
	}
}
