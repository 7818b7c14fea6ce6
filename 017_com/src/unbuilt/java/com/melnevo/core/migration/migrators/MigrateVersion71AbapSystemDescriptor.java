/*
 * For storage version 71, adds the useBgRfcForAsynchronousSynchronization boolean to serialized
 * AbapSystemDescription objects. migrate first declares the field with a default of false on the
 * class. It then copies each instance's executeFullSynchronizationAsynchronously value into the
 * new field. As a result, the new flag is true only where asynchronous full synchronization was
 * already true.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Adds useBgRfcForAsynchronousSynchronization, which should only be true where
 * executeFullSynchronizationAsynchronously was true.
 */
public class MigrateVersion71AbapSystemDescriptor extends SerializedValueMigratorBase {

	private static final String CLASS_NAME = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";
	private static final String USE_BGRFC_FIELD_NAME = "useBgRfcForAsynchronousSynchronization";
	private static final String ASYNC_EXECUTION_FIELD_NAME = "executeFullSynchronizationAsynchronously";

	public MigrateVersion71AbapSystemDescriptor() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field must be declared before the loop below sets it, and false is what it holds
		// when the class has no instances to copy into.
		fieldMigrator.addBooleanField(CLASS_NAME, USE_BGRFC_FIELD_NAME, false);

		SerializedClass serializedClass = entityPool.findClass(CLASS_NAME);
		// With no such class in the pool, only the field declaration above applies.
		if (serializedClass != null) {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
				// Example: an instance with the async flag true gets the new flag true, and one
				// with false gets false.
				Boolean value = (Boolean) entity.getFieldValue(ASYNC_EXECUTION_FIELD_NAME);
				// The Boolean object is copied as it is, without unboxing, so a null async value
				// is copied as null.
				entity.setFieldValue(USE_BGRFC_FIELD_NAME, value);
			}
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V71;
	}
}
