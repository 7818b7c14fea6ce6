/*
 * Migrates the server-options store for storage version 100. The value stored under the old
 * working-directory option key is moved to the clone-directory option key, and its serialized
 * class and field are renamed to the new option class and field. migrate rewrites the serialized
 * value and migrateKey maps the store key; both override hooks of SerializedValueMigratorBase.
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
 * An {@link IStoreMigrator} for the {@link EStorageSystemVersion#STORAGE_SYSTEM_V100} storage system. This migrates the
 * {@code ts.working.directory} server option value to the new {@code git.clone.directory} server option.
 */
@ThreadSafe
public class MigrateVersion100RepositoryCloneOption extends SerializedValueMigratorBase {

	/**
	 * Store keys are byte arrays, so the option name is converted once here and matched by content
	 * in migrateKey.
	 */
	private static final byte[] OLD_OPTION_NAME = StringUtils.stringToBytes("server:ts.working.directory");
	private static final String OLD_CLASS_NAME = "org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption";
	private static final String OLD_FIELD_NAME = "workingDirectory";

	private static final byte[] NEW_OPTION_NAME = StringUtils.stringToBytes("server:git.clone.directory");
	private static final String NEW_CLASS_NAME = "org.solmerio.engine.index.option.RepositoryCloneOption";
	private static final String NEW_FIELD_NAME = "cloneDirectory";

	public MigrateVersion100RepositoryCloneOption() {
		super(true);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V100;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field is renamed while the class still has its old name, because renameField looks
		// the class up by OLD_CLASS_NAME. Renaming the class first would leave nothing under that
		// name.
		fieldMigrator.renameField(OLD_CLASS_NAME, OLD_FIELD_NAME, NEW_FIELD_NAME);
		entityPool.renameClass(OLD_CLASS_NAME, NEW_CLASS_NAME);
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// Arrays.equals compares content, so any key array with the same bytes matches. Every
		// other key is returned as the same array, unchanged.
		if (Arrays.equals(key, OLD_OPTION_NAME)) {
			return NEW_OPTION_NAME;
		}
		return key;
	}
}
