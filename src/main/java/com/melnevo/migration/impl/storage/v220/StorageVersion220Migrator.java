/*
 * Renames one field in the stored form of a single serialized class within the global
 * server-options store, for storage version V220. The inherited base hands each value's entity
 * pool to migrate. Migrate looks up the class description by its full name and renames the field
 * there, so objects of other classes are left alone.
 */
package com.melnevo.migration.impl.storage.v220;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This class migrates the serialized {@code TfsAuthorizationServerDescription} class of the {@code server-options}
 * store. The field {@code accountCredentialsName} was renamed to {@code accountName}.
 */
@ThreadSafe
public class StorageVersion220Migrator extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription";
	private static final String OLD_FIELD = "accountCredentialsName";
	private static final String NEW_FIELD = "accountName";

	public StorageVersion220Migrator() {
		// The v226 base passes its own compressed flag through this same base constructor
		// parameter.
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V220;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		// A pool that holds no object of this class has nothing to rename, so it is returned
		// untouched rather than failing.
		if (serializedClass == null) {
			return;
		}
		serializedClass.renameField(OLD_FIELD, NEW_FIELD);
	}

}
