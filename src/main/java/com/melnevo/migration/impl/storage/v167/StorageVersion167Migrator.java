/*
 * Restructures serialized entities in the slide-render-data store for version 167. migrate looks
 * up the old node class and returns without changes if it is absent; otherwise it rewrites every
 * entity of that class before changing the class itself. migrateEntity moves the methodName and
 * region values into a new two-value field set. migrateClass then creates the intermediate
 * superclass holding those two fields, removes them from the old class and renames it.
 */
package com.melnevo.migration.impl.storage.v167;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames {@code com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode} to
 * {@code com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode}. In
 * addition, the superclass
 * {@code com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase} is created
 * if not present and the relevant fields are moved there.
 */
@ThreadSafe
public class StorageVersion167Migrator extends SerializedValueMigratorBase {

	private static final String OLD_CLASS_NAME = "com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode";
	private static final String NEW_CLASS_NAME = "com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode";
	private static final String NEW_INTERMEDIATE_CLASS_NAME = "com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase";

	/** Constructor */
	public StorageVersion167Migrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {

		SerializedClass oldClass = entityPool.findClass(OLD_CLASS_NAME);
		if (oldClass == null) {
			return;
		}

		// These entities are rewritten while the old class still declares region and methodName,
		// the two names migrateEntity looks up; migrateClass runs only afterwards.
		List<SerializedObject> entities = entityPool.getEntities(oldClass);
		for (SerializedObject entity : entities) {
			migrateEntity(entity);
		}

		migrateClass(entityPool, oldClass);
	}

	private void migrateClass(SerializedEntityPool entityPool,
			SerializedClass oldClass) {
		// methodName is declared first as a string and region second as an OffsetBasedRegion,
		// matching value positions 0 and 1 that migrateEntity writes.
		SerializedClass intermediateClass = entityPool.getOrCreateClass(
				NEW_INTERMEDIATE_CLASS_NAME,
				new SerializedFieldBase[] {
						new SerializedObjectField("methodName",
								SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("region",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"org.solmerio.lib.commons.region.OffsetBasedRegion")) });

		// Splices the intermediate class into the hierarchy. The order matters: reading the old
		// superclass handle after the next call would return the intermediate class itself.
		intermediateClass.setSuperClassHandle(oldClass.getSuperClassHandle());
		oldClass.setSuperClassHandle(intermediateClass.getHandle());

		oldClass.removeField("region");
		oldClass.removeField("methodName");

		entityPool.renameClass(OLD_CLASS_NAME, NEW_CLASS_NAME);
	}

	private void migrateEntity(SerializedObject entity) throws IOException {
		Pair<SerializedClassValues, Integer> region = entity
				.getFieldSetAndIndex("region");
		Pair<SerializedClassValues, Integer> methodName = entity
				.getFieldSetAndIndex("methodName");

		// Values are read from field set 1 at the indices returned by getFieldSetAndIndex; only
		// the index part of each pair is used.
		SerializedClassValues oldFieldSet = entity.getFieldSet(1);
		SerializedClassValues intermediateFieldSet = new SerializedClassValues(2);
		intermediateFieldSet.setValue(0,
				oldFieldSet.getValue(methodName.getSecond()));
		intermediateFieldSet.setValue(1,
				oldFieldSet.getValue(region.getSecond()));

		oldFieldSet.removeValue(region.getSecond());
		oldFieldSet.removeValue(methodName.getSecond());
		// The moved values are added back to the entity as their own field set at position 1.
		entity.addFieldSet(intermediateFieldSet, 1);
	}

	@Override
	public String getStoreName() {
		return "slide-render-data";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V167;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
