/*
 * Migrates the global "external-storage-backends" store to storage version 204 by editing its
 * deserialized entity pool in place. The superclass drives migrate(SerializedEntityPool), which
 * only calls the public static migratePre204ExternalStorage. That method drops the backend
 * protocol field and its enum entities, renames two fields, and finally renames
 * ExternalStorageBackend to S3ExternalStorageConfiguration.
 */
package com.melnevo.migration.impl.storage.v204;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Global {@link com.melnevo.core.migration.store.IStorageMigrator} to v204.
 */
@ThreadSafe
public class StorageVersion204Migrator extends SerializedValueMigratorBase {

	protected StorageVersion204Migrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		migratePre204ExternalStorage(entityPool);
	}

	/**
	 * Migrates all external storage backends to the S3 configuration
	 * ({@link com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration}): the backend
	 * protocol is removed and the bucket and name fields are renamed.
	 */
	public static void migratePre204ExternalStorage(SerializedEntityPool entityPool) throws IOException {
		String oldClassName = "com.melnevo.index.external.input.external_storage.ExternalStorageBackend";
		SerializedClassFieldMigrator serializedClassFieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The protocol field is removed from the backend class first, and after that every entity
		// of the protocol enum type is dropped from the pool.
		serializedClassFieldMigrator.removeField(oldClassName, "backendProtocol");
		entityPool.removeEntitiesOfType("com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol");

		// findClass can return null when the pool holds no backend class; the field renames are
		// then skipped, but renameClass below is still called.
		SerializedClass oldClass = entityPool.findClass(oldClassName);
		if (oldClass != null) {
			// The two fields are renamed under the old class name, and the class itself is renamed
			// afterwards so that the new name carries the already renamed fields.
			oldClass.renameField("repositoryOrBucketName", "bucketName");
			oldClass.renameField("externalStorageBackendName", "name");
		}
		entityPool.renameClass(oldClassName,
				"com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration");
	}

	@Override
	public String getStoreName() {
		return "external-storage-backends";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V204;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
