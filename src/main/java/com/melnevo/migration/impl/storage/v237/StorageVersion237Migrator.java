/*
 * In the server-options store, adds two fields to the serialized AbapSystemDescription class when
 * they are missing: atcUrl with an empty-string default and fetchCheckDescriptions with a default
 * of true. An entity pool that does not contain that class is left untouched. Each field is
 * checked separately, so data that already has one or both fields only gets what is missing.
 */
package com.melnevo.migration.impl.storage.v237;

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

@ThreadSafe
public class StorageVersion237Migrator extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	private static final String ATC_URL_FIELD = "atcUrl";

	private static final String FETCH_CHECK_DESCRIPTIONS_FIELD = "fetchCheckDescriptions";

	/** Constructor */
	public StorageVersion237Migrator() {
		super(true);
	}

	@Override
	protected void migrate(
			SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass abapSystemDescriptionClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		// Values that never serialized this class return here unchanged.
		if (abapSystemDescriptionClass == null) {
			return;
		}

		// A single field migrator is enough for both additions, since each call names the class
		// and field it changes.
		SerializedClassFieldMigrator classFieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// getField returning null means the stored class lacks the field; an existing field is
		// never added again.
		if (abapSystemDescriptionClass.getField(ATC_URL_FIELD) == null) {
			classFieldMigrator.addStringField(SERIALIZED_CLASS_NAME, ATC_URL_FIELD, "");
		}
		if (abapSystemDescriptionClass.getField(FETCH_CHECK_DESCRIPTIONS_FIELD) == null) {
			classFieldMigrator.addBooleanField(SERIALIZED_CLASS_NAME, FETCH_CHECK_DESCRIPTIONS_FIELD, true);
		}
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V237;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
