package com.melnevo.core.migration.migrators;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Adds the GitHub server URL to the organization entries of the GitHub installation index ("github-installations"):
 * entries {@code o2i:<organization or user>} of the time when only public GitHub was supported become
 * {@code o2i:<public GitHub URL>#<organization or user>}. Other entries stay as they are.
 */
public class MigrateVersion107GitHubInstallationUrl implements IPointwiseStorageMigrator {

	/** The prefix of the keys mapping organizations or users to installations. */
	private static final String ORGANIZATION_TO_INSTALLATION_PREFIX = "o2i:";

	/** Separates the server URL from the organization or user in the new keys. */
	private static final String SEPARATOR = "#";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V107;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);
		if (!keyString.startsWith(ORGANIZATION_TO_INSTALLATION_PREFIX) || keyString.contains(SEPARATOR)) {
			return PairList.from(key, value);
		}
		String organizationOrUser = keyString.substring(ORGANIZATION_TO_INSTALLATION_PREFIX.length());
		String serverUrl = StringUtils.stripSuffix(GitHubApplicationDescription.PUBLIC_GITHUB_URL, "/");
		return PairList.from(
				StringUtils.stringToBytes(ORGANIZATION_TO_INSTALLATION_PREFIX + serverUrl + SEPARATOR + organizationOrUser),
				value);
	}
}
