/*
 * Adds entries to the github-installations store for the GitHub application configured in the
 * server-options store. The server-options store passes through unchanged. Each installation key
 * is copied under the application's server URL joined by '#', and each installation id is mapped
 * to the application's numeric app id. Without the option, the method returns before writing any
 * github-installations output.
 */
package com.melnevo.index.migration.githubinstallation_v104;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds server-url-prefixed installation keys and installation-id to app-id
 * entries to the github-installation index, based on the configured GitHub
 * application.
 */
@ThreadSafe
public class MigrateVersionV104GitHubInstallationIndexMigrator implements IMultiStoreMigrator {

	private static final String SERVER_OPTION_INDEX_NAME = "server-options";

	private static final String GITHUB_INSTALLATION_INDEX_NAME = "github-installations";

	private static final byte[] OPTION_NAME = StringUtils.stringToBytes("server:auth.github.application/github-app");

	@Override
	public Set<String> getInputStoreNames() {
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, GITHUB_INSTALLATION_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, GITHUB_INSTALLATION_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		IStore serverOptionsStore = inputStoresByName.get(SERVER_OPTION_INDEX_NAME);
		// Forwarded before the early return, so server-options is always in the output map.
		outputStoresByName.put(SERVER_OPTION_INDEX_NAME, serverOptionsStore);

		// Values in server-options are read through CompressingStore, so the wrapper decompresses
		// what it returns.
		byte[] applicationAsByteArray = new CompressingStore(serverOptionsStore).get(OPTION_NAME);
		if (applicationAsByteArray == null) {
			return;
		}

		IStore githubStore = inputStoresByName.get(GITHUB_INSTALLATION_INDEX_NAME);
		// Writes go through a CompressingStore, matching how the values are read back.
		ConvenientStore outputStore = new ConvenientStore(
				new CompressingStore(outputStoresByName.get(GITHUB_INSTALLATION_INDEX_NAME)));

		GitHubApplicationDescription description = StorageUtils.deserialize(applicationAsByteArray);
		// Long.parseLong throws NumberFormatException if the app id is not a decimal number.
		if (description.appId != null && !StringUtils.isEmpty(description.appId)) {
			byte[] appId = ByteArrayUtils.longToByteArray(Long.parseLong(description.appId));
			IStore compressedGithubStore = new CompressingStore(githubStore);

			// Keys are listed from the raw store, while values are read through the compressing
			// wrapper.
			for (String entry : StorageUtils.listStringKeys(githubStore)) {
				byte[] id = compressedGithubStore.get(StringUtils.stringToBytes(entry));
				// For example, server URL "srv" and key "org" give the new key "srv#org", holding
				// the same id bytes.
				outputStore.putWithString(description.serverUrl + "#" + entry, id);
				// The id bytes are decoded to a long and written as a decimal string key; that key
				// maps to the app id as long bytes.
				outputStore.putWithString(Long.toString(ByteArrayUtils.byteArrayToLong(id)), appId);
			}
		}
		// Put even when the app id is empty, so the output map then holds the wrapper with nothing
		// added.
		outputStoresByName.put(GITHUB_INSTALLATION_INDEX_NAME, outputStore);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V104;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
