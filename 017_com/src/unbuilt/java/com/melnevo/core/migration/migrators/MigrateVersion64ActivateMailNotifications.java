/*
 * For storage version 64, turns the negative flag in serialized MailNotificationOption objects
 * into a positive one. migrate first inverts the stored boolean of each instance under its old
 * name, and then renames the field. The two steps must run in that order, because the inversion
 * reads and writes OLD_FIELD_NAME. After the rename, that name would no longer exist.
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
 * Inverts the values of "isMailsDeactivated" in {@link com.melnevo.core.mail.MailNotificationOption} and renames the field to "isMailsActivated".
 */
public class MigrateVersion64ActivateMailNotifications extends SerializedValueMigratorBase {

	private final static String MAIL_NOTIFICATION_OPTION_CLASS = "com.melnevo.core.mail.MailNotificationOption";
	private static final String OLD_FIELD_NAME = "isMailsDeactivated";
	private static final String NEW_FIELD_NAME = "isMailsActivated";

	public MigrateVersion64ActivateMailNotifications() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V64;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);

		SerializedClass serializedClass = entityPool.findClass(MAIL_NOTIFICATION_OPTION_CLASS);
		// A pool without this class skips the inversion, but the rename below still runs on it.
		if (serializedClass != null) {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
				// The value is unboxed by the negation, so a null field value would throw a
				// NullPointerException.
				Boolean value = (Boolean) entity.getFieldValue(OLD_FIELD_NAME);
				// Example: isMailsDeactivated true becomes false here, and is then stored as
				// isMailsActivated false.
				entity.setFieldValue(OLD_FIELD_NAME, !value);
			}
		}

		// The rename runs last, so it carries the already inverted values to the new name.
		fieldMigrator.renameField(MAIL_NOTIFICATION_OPTION_CLASS, OLD_FIELD_NAME, NEW_FIELD_NAME);
	}
}
