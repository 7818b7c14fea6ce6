/*
 * Removes the useDefaultCryptoKey and hasAlternativeCryptoKey fields from serialized
 * AutoBackupOption objects in the global server-options store. A SerializedClassFieldMigrator
 * built on the entity pool performs each removal. The two removals are independent of each other,
 * so their order does not matter.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrates the cleaned up crypto controller for the AutoBackupOption. */
@ThreadSafe
public class MigrateVersion106AutoBackupOption extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion106AutoBackupOption() {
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
		return EStorageSystemVersion.STORAGE_SYSTEM_V106;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator serializedClassFieldMigrator = new SerializedClassFieldMigrator(entityPool);
		serializedClassFieldMigrator.removeField("com.melnevo.index.backup.AutoBackupOption",
				"useDefaultCryptoKey");
		serializedClassFieldMigrator.removeField("com.melnevo.index.backup.AutoBackupOption",
				"hasAlternativeCryptoKey");
	}

}
