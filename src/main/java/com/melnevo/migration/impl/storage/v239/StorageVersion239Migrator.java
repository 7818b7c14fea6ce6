/*
 * Rewrites the stored precommit limits option so its two limit fields hold plain int values
 * instead of handles to boxed Integer objects. migrate looks the class up in the entity pool and
 * does nothing if the store never serialized it. For each field, replaceWithIntField either adds a
 * fresh int field set to its default, or reads each instance's old value through getIntegerValue,
 * swaps the field for an int one and writes the captured values back. Both fields share one field
 * migrator, and the getters tie this migrator to the server-options store, version 239 and the
 * global type.
 */
package com.melnevo.migration.impl.storage.v239;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Changes the type of {@code PreCommitLimitsOption.maxCommitAge} and {@code PreCommitLimitsOption.maxUserBranches} from
 * Integer to int.
 */
@ThreadSafe
public class StorageVersion239Migrator extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.precommit.PreCommitLimitsOption";

	private static final String MAX_COMMIT_AGE_FIELD = "maxCommitAge";

	private static final String MAX_USER_BRANCHES_FIELD = "maxUserBranches";

	/**
	 * {@link Integer} has a single field {@code value} storing the actual integer.
	 */
	private static final String INTEGER_VALUE_FIELD = "value";

	/**
	 * These defaults are written when a field is newly added, or when an instance's old boxed
	 * value cannot be resolved.
	 */
	private static final int MAX_COMMIT_AGE_DEFAULT = 7;

	private static final int MAX_USER_BRANCHES_DEFAULT = 10;

	/** Constructor. */
	public StorageVersion239Migrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		if (serializedClass == null) {
			return;
		}

		// One field migrator is reused so that both field changes act on the same pool.
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		replaceWithIntField(entityPool, serializedClass, fieldMigrator, MAX_COMMIT_AGE_FIELD,
				MAX_COMMIT_AGE_DEFAULT);
		replaceWithIntField(entityPool, serializedClass, fieldMigrator, MAX_USER_BRANCHES_FIELD,
				MAX_USER_BRANCHES_DEFAULT);
	}

	private static void replaceWithIntField(SerializedEntityPool entityPool, SerializedClass serializedClass,
			SerializedClassFieldMigrator fieldMigrator, String fieldName, int defaultValue) throws IOException {
		// With no old field to read from, every instance simply gets the default, for example 7
		// for maxCommitAge.
		if (serializedClass.getField(fieldName) == null) {
			// field does not exist in this version
			fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, fieldName, defaultValue);
			return;
		}

		// remember values before replacing the field
		Map<SerializedObject, Integer> valuesByInstance = new HashMap<>();
		for (SerializedObject instance : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
			Integer value = getIntegerValue(entityPool, instance, fieldName);
			// A null from getIntegerValue falls back to the default, so an instance whose Integer
			// entity is absent ends up with 7 or 10.
			valuesByInstance.put(instance, Objects.requireNonNullElse(value, defaultValue));
		}

		// remove old field, add new one and set old values
		fieldMigrator.removeField(SERIALIZED_CLASS_NAME, fieldName);
		fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, fieldName, defaultValue);

		// Values are written only after addIntField, because setFieldValue needs the new int field
		// to exist on the class.
		for (Map.Entry<SerializedObject, Integer> entry : valuesByInstance.entrySet()) {
			entry.getKey().setFieldValue(fieldName, entry.getValue());
		}
	}

	private static @Nullable Integer getIntegerValue(SerializedEntityPool entityPool, SerializedObject instance,
			String fieldName) throws IOException {
		// The old field holds a pool handle rather than the number itself; the handle is resolved
		// to the Integer entity, whose value field carries the int.
		int integerHandle = (int) instance.getFieldValue(fieldName);
		SerializedObject integerObject = entityPool.getEntity(integerHandle, SerializedObject.class);
		if (integerObject == null) {
			return null;
		}

		return (Integer) integerObject.getFieldValue(INTEGER_VALUE_FIELD);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V239;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
