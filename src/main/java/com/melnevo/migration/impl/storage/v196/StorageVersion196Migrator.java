package com.melnevo.migration.impl.storage.v196;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Sets the default value for the abapSystemLogonTimeout of the
 * {@link GlobalSapSystemConnectionOption}.
 * 
 */
@ThreadSafe
public class StorageVersion196Migrator extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption";
	private static final String FIELD_NAME = "abapSystemLogonTimeout";

	/** Constructor. */
	public StorageVersion196Migrator() {
		// Passes true to the base constructor, which takes a single flag.
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		if (serializedClass == null) {
			// Nothing to migrate when no option of this class was ever stored.
			return;
		}

		/**
		 * If the field has not been added yet, add it and set the constant value for
		 * all existing {@link GlobalSapSystemConnectionOption}s.
		 */
		if (serializedClass.getField(FIELD_NAME) == null) {
			// Adding the field also fills every existing instance with the default, so no
			// per-instance pass is needed on this path.
			SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
			fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, FIELD_NAME,
					V196AbapSystemConnectionOption.DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT);
			return;
		}

		/**
		 * In this case, the field was already added, so the field values need to be set
		 * for all existing SAPSystemConnectionOptions.
		 */
		List<SerializedObject> instances = SerializedEntityUtils.findInstancesOf(serializedClass, entityPool);
		// Values already stored may be missing or out of range; only those are reset, valid custom
		// timeouts are kept.
		for (SerializedObject serializedObject : instances) {
			// The field is read as an Integer, so a null value is possible and is checked before
			// unboxing.
			Integer timeout = (Integer) serializedObject.getFieldValue(FIELD_NAME);
			// For example 0 or 3601 are replaced by 5, while 1 and 3600 are kept.
			if (timeout == null || !V196AbapSystemConnectionOption.isLogonConnectionTimeoutValid(timeout)) {
				serializedObject.setFieldValue(FIELD_NAME, V196AbapSystemConnectionOption.DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT);
			}
		}
	}

	@Override
	public String getStoreName() {
		/** see {@link EStore} */
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V196;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
