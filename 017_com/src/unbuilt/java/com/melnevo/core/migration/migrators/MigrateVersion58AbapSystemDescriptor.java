/*
 * For storage version 58, changes the serialized AbapSystemDescription class in each stored value
 * through the base class's pool-level migrate hook. One field is renamed from the exceute spelling
 * to execute, keeping its stored value. A new boolean is also added.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;

public class MigrateVersion58AbapSystemDescriptor extends SerializedValueMigratorBase {
	private final static String ABAP_SYSTEM_DESCRIPTION_CLASS = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	public MigrateVersion58AbapSystemDescriptor() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V58;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);

		fieldMigrator.renameField(ABAP_SYSTEM_DESCRIPTION_CLASS, "exceuteFullSynchronizationAsynchronously",
				"executeFullSynchronizationAsynchronously");
		// Every migrated description starts with fetchFromSapSystem set to true.
		fieldMigrator.addBooleanField(ABAP_SYSTEM_DESCRIPTION_CLASS, "fetchFromSapSystem", true);
	}
}
