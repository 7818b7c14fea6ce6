/*
 * Adds an acknowledge-backup-settings entry to the server-options store for storage version 102
 * when a stored auto backup option has a schedule. migrate finds the auto backup class in the pool
 * of one stored value and reads the updateSchedule string of each of its instances through a
 * handle. When that string is not empty, it builds a new boolean option object with acknowledged
 * set to true in a separate entity pool. That object is added to the store under its own key, and
 * the scanned value is left unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An {@link IStoreMigrator} for the {@link EStorageSystemVersion#STORAGE_SYSTEM_V102} storage system. This adds the
 * {@code server:acknowledge-backup-settings} option if an auto backup option with a non-empty update schedule exists.
 */
@ThreadSafe
public class MigrateVersion102AutoBackupSettingOption extends SerializedValueMigratorBase {

	private static final String AUTO_BACKUP_OPTION_CLASS = "com.melnevo.index.backup.AutoBackupOption";
	private static final String UPDATE_SCHEDULE_FIELD = "updateSchedule";

	private static final String BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_CLASS =
			"com.melnevo.index.backup.DefaultBackupSettingsAcknowledgedOption";
	private static final String ACKNOWLEDGED_FIELD = "acknowledged";
	private static final String BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_KEY =
			"server:acknowledge-backup-settings";

	public MigrateVersion102AutoBackupSettingOption() {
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
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(AUTO_BACKUP_OPTION_CLASS);
		// A value that holds no auto backup option has nothing to migrate, so nothing is added for
		// it.
		if (serializedClass == null) {
			return;
		}

		// Every instance is checked, and each one with a non-empty schedule adds an entry under
		// the same key.
		for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
			processAutoBackupOptionValue(entityPool, entity);
		}
	}

	/** Processes a {@link #AUTO_BACKUP_OPTION_CLASS} value and adds a new option value if a schedule exists. */
	private void processAutoBackupOptionValue(SerializedEntityPool entityPool, SerializedObject autoBackupOptionValue)
			throws IOException, StorageException {
		// The field value is a handle for a String object
		int updateScheduleHandle = (int) autoBackupOptionValue.getFieldValue(UPDATE_SCHEDULE_FIELD);

		if (updateScheduleHandle == 0) {
			// schedule field is null no BackupSettingsAcknowledgedOption needs to added!
			return;
		}
		// A non-zero handle points to the schedule's String object in the same pool. An empty
		// schedule adds no entry, so only scheduled backups get the acknowledgement.
		SerializedStringObject schedule = entityPool.getEntity(updateScheduleHandle, SerializedStringObject.class);
		if (!StringUtils.isEmpty(schedule.getValue())) {
			// The new option gets its own pool so it can be stored as a separate entry.
			// Registering its handle as a root makes the object the top-level value of that pool.
			SerializedEntityPool addedEntityPool = new SerializedEntityPool();
			SerializedObject optionObject = createBackupSettingsAcknowledgedOptionValue(addedEntityPool);
			addedEntityPool.registerRootHandle(optionObject.getHandle());

			addEntryToStore(BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_KEY, addedEntityPool);
		}
	}

	/** Serializes a new {@link #BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_CLASS} with its value */
	private static SerializedObject createBackupSettingsAcknowledgedOptionValue(SerializedEntityPool entityPool)
			throws IOException {
		SerializedObject optionObject = new SerializedObject(getOrCreateOptionClass(entityPool),
				Collections.singletonList(new SerializedClassValues(1)),
				entityPool);
		optionObject.setFieldValue(ACKNOWLEDGED_FIELD, true);
		return optionObject;
	}

	/**
	 * Creates the {@link #BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_CLASS} class if not present and returns the handle of
	 * the class.
	 */
	private static int getOrCreateOptionClass(SerializedEntityPool entityPool) {
		// Reuses the class if the pool already defines it; otherwise it defines the class with the
		// single boolean field acknowledged. The returned handle is what the SerializedObject
		// constructor takes.
		return entityPool.getOrCreateClass(BACKUP_SETTINGS_ACKNOWLEDGED_OPTION_CLASS,
				new SerializedFieldBase[]{new SerializedBooleanField(ACKNOWLEDGED_FIELD)});
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V102;
	}
}
