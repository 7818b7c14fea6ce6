/*
 * In the slide-render-data store, replaces WrappedLogEntry's old author data with a UserInfo
 * object referenced from resolvedAuthor. A UserInfo is first built for every instance: from the
 * old resolvedAuthor user object when its handle is non-zero, otherwise from the plain author
 * string. Only after that are both old fields removed and resolvedAuthor added again with the
 * UserInfo type. The saved handles are then assigned. The order matters because createUserInfo
 * reads the old field values, which are gone once the fields are removed.
 */
package com.melnevo.migration.impl.storage.v238;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Replaces {@code WrappedLogEntry#author} with
 * {@code WrappedLogEntry#resolvedAuthor} as {@code UserInfo}.
 */
@ThreadSafe
public class StorageVersion238WrappedLogEntryUserInfoMigrator extends SerializedValueMigratorBase {

	private static final String STORE_NAME = "slide-render-data";

	private static final String WRAPPED_LOG_ENTRY_CLASS = "com.melnevo.index.quality_report.slides.WrappedLogEntry";
	private static final String USER_INFO_CLASS = "com.melnevo.core.user.UserInfo";

	private static final String RESOLVED_AUTHOR_FIELD = "resolvedAuthor";
	private static final String AUTHOR_FIELD = "author";

	private static final String DISPLAY_NAME_FIELD = "displayName";
	private static final String FIRST_NAME_FIELD = "firstName";
	private static final String LAST_NAME_FIELD = "lastName";
	private static final String USERNAME_FIELD = "username";
	private static final String AVATAR_HASH_FIELD = "avatarHash";

	/** Constructor */
	public StorageVersion238WrappedLogEntryUserInfoMigrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		// An entity pool without log entries needs no UserInfo class, so it returns before one is
		// created.
		SerializedClass wrappedLogEntryClass = entityPool.findClass(WRAPPED_LOG_ENTRY_CLASS);
		if (wrappedLogEntryClass == null) {
			return;
		}

		// Reuses an existing UserInfo class or creates one with three string fields. This
		// three-field layout is what SerializedClassValues(3) in createUserInfo relies on.
		SerializedClass userInfoClass = entityPool.getOrCreateClass(USER_INFO_CLASS, new SerializedFieldBase[] {
				new SerializedObjectField(DISPLAY_NAME_FIELD, SerializedObjectField.STRING_TYPE),
				new SerializedObjectField(USERNAME_FIELD, SerializedObjectField.STRING_TYPE),
				new SerializedObjectField(AVATAR_HASH_FIELD, SerializedObjectField.STRING_TYPE) });

		// Holds each log entry with the handle of its new UserInfo until the field layout has been
		// replaced.
		PairList<SerializedObject, Integer> newAuthorHandles = new PairList<>();
		for (SerializedObject logEntry : SerializedEntityUtils.findInstancesOf(wrappedLogEntryClass, entityPool)) {
			newAuthorHandles.add(logEntry, createUserInfo(logEntry, userInfoClass, entityPool));
		}

		// resolvedAuthor is removed as well and then re-added, so that its declared type becomes
		// UserInfo instead of the old user type.
		new SerializedClassFieldMigrator(entityPool).removeField(WRAPPED_LOG_ENTRY_CLASS, AUTHOR_FIELD);
		new SerializedClassFieldMigrator(entityPool).removeField(WRAPPED_LOG_ENTRY_CLASS, RESOLVED_AUTHOR_FIELD);
		wrappedLogEntryClass.addField(new SerializedObjectField(RESOLVED_AUTHOR_FIELD,
				SerializedObjectField.createJvmNotationFromPlainClassName(USER_INFO_CLASS)));

		// Position i in the pair list is the i-th log entry found above together with its UserInfo
		// handle.
		for (int i = 0; i < newAuthorHandles.size(); i++) {
			newAuthorHandles.getFirst(i).setFieldValue(RESOLVED_AUTHOR_FIELD, newAuthorHandles.getSecond(i));
		}
	}

	/**
	 * Returns the handle of a new UserInfo for the entry. For example, resolvedAuthor 0 and author
	 * "build-bot" give displayName "build-bot" with username and avatarHash set to 0. A missing
	 * author becomes "", so the display name always gets a string handle.
	 */
	private static int createUserInfo(SerializedObject logEntry, SerializedClass userInfoClass,
			SerializedEntityPool entityPool) throws IOException {
		SerializedObject userInfo = new SerializedObject(userInfoClass.getHandle(),
				List.of(new SerializedClassValues(3)), entityPool);
		// Object fields hold entity handles as Integer, and handle 0 stands for a null reference.
		int oldAuthorHandle = (int) logEntry.getFieldValue(RESOLVED_AUTHOR_FIELD);
		if (oldAuthorHandle == 0) {
			String author = StringUtils.emptyIfNull(readString(logEntry, AUTHOR_FIELD, entityPool));
			userInfo.setFieldValue(DISPLAY_NAME_FIELD,
					ReportSlideMigratorBase.getStringObjectHandle(author, entityPool));
			userInfo.setFieldValue(USERNAME_FIELD, 0);
			userInfo.setFieldValue(AVATAR_HASH_FIELD, 0);
		} else {
			// The non-zero handle is loaded as the old user object, whose username, name parts and
			// avatar hash are copied.
			SerializedObject user = entityPool.getEntity(oldAuthorHandle, SerializedObject.class);
			String username = StringUtils.emptyIfNull(readString(user, USERNAME_FIELD, entityPool));
			String displayName = buildDisplayName(readString(user, FIRST_NAME_FIELD, entityPool),
					readString(user, LAST_NAME_FIELD, entityPool), username);
			userInfo.setFieldValue(DISPLAY_NAME_FIELD,
					ReportSlideMigratorBase.getStringObjectHandle(displayName, entityPool));
			userInfo.setFieldValue(USERNAME_FIELD,
					ReportSlideMigratorBase.getStringObjectHandle(username, entityPool));
			userInfo.setFieldValue(AVATAR_HASH_FIELD, ReportSlideMigratorBase
					.getStringObjectHandle(readString(user, AVATAR_HASH_FIELD, entityPool), entityPool));
		}
		return userInfo.getHandle();
	}

	/**
	 * Returns null when the field value is not an Integer or is handle 0; otherwise it reads the
	 * value of the string entity behind the handle.
	 */
	private static @Nullable String readString(SerializedObject object, String fieldName,
			SerializedEntityPool entityPool) throws IOException {
		Object handle = object.getFieldValue(fieldName);
		if (handle instanceof Integer stringHandle && stringHandle != 0) {
			return entityPool.getEntity(stringHandle, SerializedStringObject.class).getValue();
		}
		return null;
	}

	/**
	 * Joins the name parts when both are present, for example "Ann" and "Lee" give "Ann Lee". With
	 * only one part it returns that part, and with neither it falls back to username. For example,
	 * "Ann" with a null last name gives "Ann".
	 */
	private static String buildDisplayName(@Nullable String firstName, @Nullable String lastName, String username) {
		if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
			return username;
		} else if (StringUtils.isEmpty(firstName)) {
			return lastName;
		} else if (StringUtils.isEmpty(lastName)) {
			return firstName;
		}
		return firstName + ' ' + lastName;
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V238;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
