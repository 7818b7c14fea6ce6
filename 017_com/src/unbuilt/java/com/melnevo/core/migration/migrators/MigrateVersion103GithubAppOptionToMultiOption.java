/*
 * Prepares the stored GitHub application option for storage version 103, where it became a
 * multi-value option. migrate gives stored GitHubApplicationDescription values a
 * loginButtonDisplayName string field. migrateKey moves the single option key to a per-application
 * key.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An {@link IStoreMigrator} for the {@link EStorageSystemVersion#STORAGE_SYSTEM_V103} storage system. This registers
 * the 'loginButtonDisplayName'-field in the {@link #CLASS_NAME} class and migrates an existing value (if any) to the
 * new option with its key updated to take multi-value options into account.
 */
@ThreadSafe
public class MigrateVersion103GithubAppOptionToMultiOption extends SerializedValueMigratorBase {

	private static final byte[] OPTION_NAME = StringUtils.stringToBytes("server:auth.github.application");
	private static final String CLASS_NAME =
			"com.melnevo.core.authenticate.github.GitHubApplicationDescription";
	private static final String NEW_FIELD_NAME = "loginButtonDisplayName";

	public MigrateVersion103GithubAppOptionToMultiOption() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V103;
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Values in the store without this class get no field, so other server options pass
		// through untouched.
		if (entityPool.findClass(CLASS_NAME) != null) {
			SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
			// Existing values have no value for the new field, so each is given the default text
			// Login with GitHub.
			fieldMigrator.addStringField(CLASS_NAME, NEW_FIELD_NAME,
					"Login with GitHub");
		}
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// For example, the key server:auth.github.application becomes
		// server:auth.github.application/github-app. The old key is matched by byte content, and
		// any other key is returned unchanged.
		if (Arrays.equals(key, OPTION_NAME)) {
			return StringUtils
					.stringToBytes(StringUtils.bytesToString(OPTION_NAME) + "/github-app");
		}

		return key;
	}
}
