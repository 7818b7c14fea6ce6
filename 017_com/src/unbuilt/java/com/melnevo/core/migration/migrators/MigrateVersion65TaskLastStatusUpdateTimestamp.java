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
 * Adds a new field {@code lastStatusUpdate} to the {@code org.solmerio.engine.service.shared.data.Task} class and initializes
 * it with the value of the {@code updated} field.
 * <ol>
 *     <li> Add field {@code lastStatusUpdate} to the {@code org.solmerio.engine.service.shared.data.Task} class </li>
 *     <li> Initialize field {@code lastStatusUpdate} value with the value of field {@code updated} </li>
 * </ol>
 */
@SuppressWarnings("unused")
public class MigrateVersion65TaskLastStatusUpdateTimestamp extends SerializedValueMigratorBase {

	private static final String CLASS_NAME = "org.solmerio.engine.service.shared.data.Task";
	private static final String FIELD_NAME = "lastStatusUpdate";

	public MigrateVersion65TaskLastStatusUpdateTimestamp() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field must be added before the copy below, since setFieldValue needs the field to
		// exist. The value 0 only stays where the loop does not run.
		fieldMigrator.addLongField(CLASS_NAME, FIELD_NAME, 0L);

		SerializedClass clazz = entityPool.findClass(CLASS_NAME);
		// Without any Task in this value there is nothing to initialize.
		if (clazz == null) {
			return;
		}

		for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(clazz, entityPool)) {
			// The updated value is copied as is, so the new field starts out equal to the last
			// update time.
			entity.setFieldValue(FIELD_NAME, entity.getFieldValue("updated"));
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V65;
	}

}
