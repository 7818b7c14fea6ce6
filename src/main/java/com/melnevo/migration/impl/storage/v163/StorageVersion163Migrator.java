package com.melnevo.migration.impl.storage.v163;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator for version {@link EStorageSystemVersion#STORAGE_SYSTEM_V163},
 * Add {@link com.melnevo.core.user.User#avatarHash} field if not existing.
 */
@ThreadSafe
public class StorageVersion163Migrator extends SerializedValueMigratorBase {

	/** The user class to which the field is added. */
	private static final String USER_CLASS = "com.melnevo.core.user.User";

	/** Name of the added avatar hash field. */
	private static final String AVATAR_HASH_FIELD = "avatarHash";

	/** Default value of the added avatar hash field. */
	private static final String AVATAR_HASH_DEFAULT = "noHash";

	/** Key that is skipped during migration. */
	private static final String IGNORED_KEY = "###enabled-users###";

	/** Constructor. */
	public StorageVersion163Migrator() {
		// The flag passed to the base class is the same for this and the version 165 migrator.
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {

		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// Users stored before this version get the default hash string so the field is never
		// missing after migration.
		fieldMigrator.addStringField(USER_CLASS, AVATAR_HASH_FIELD, AVATAR_HASH_DEFAULT);
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return "users";
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V163;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// This key is skipped, so its value is never treated as a serialized user.
		return IGNORED_KEY.equals(StringUtils.bytesToString(key));
	}
}
