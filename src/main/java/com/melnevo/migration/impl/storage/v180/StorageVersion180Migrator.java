/*
 * Rewrites serialized values in the external-analysis-session store of each project: every
 * TrackedFinding object loses its last field set and is reassigned to its superclass. isHiddenKey
 * hides every key that the base class hides, and also every key that fails isKeyToMigrate. migrate
 * then works on an entity pool and leaves it unchanged when that pool holds no TrackedFinding
 * class.
 */
package com.melnevo.migration.impl.storage.v180;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration that removes the additional field set in the external analysis findings and changes their class to the
 * super class.
 *
 */
@ThreadSafe
public class StorageVersion180Migrator extends SerializedValueMigratorBase {

	/** Used to identify TrackedFinding index entries */
	private static final byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes("v");

	/** Used to identify TrackedFinding index entries */
	private static final byte[] SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX = StringUtils.stringToBytes("$%$e$%$");

	/**
	 * @see SerializedValueMigratorBase#SerializedValueMigratorBase(boolean)
	 */
	public StorageVersion180Migrator() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V180;
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// A key stays visible only if the base class does not hide it and it both starts with the
		// value prefix and contains the size-store infix.
		return super.isHiddenKey(key) || !isKeyToMigrate(key);
	}

	/** Returns true if the key is a key of a TrackedFinding index entry */
	private static boolean isKeyToMigrate(byte[] key) {
		// Both checks must pass. For example, a key that starts with the prefix but lacks the
		// infix returns false, so isHiddenKey hides it.
		return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key)
				&& ByteArrayUtils.contains(SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX, key);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass trackedFindingClass = entityPool
				.findClass("org.solmerio.engine.index.shared.TrackedFinding");
		// A pool without the TrackedFinding class has nothing to migrate, so it is left as it is.
		if (trackedFindingClass == null) {
			return;
		}

		List<SerializedObject> trackedFindingEntities = entityPool.getEntities(trackedFindingClass);
		for (SerializedObject trackedFindingEntity : trackedFindingEntities) {
			// Removes the final field set, at index count minus one (index 2 when an object has
			// three field sets). Every entity found gets this removal together with the class
			// change below.
			trackedFindingEntity.removeFieldSet(trackedFindingEntity.getFieldSetCount() - 1);
			// Points the object at the superclass handle taken from the TrackedFinding class
			// description.
			trackedFindingEntity.setClassHandle(trackedFindingClass.getSuperClassHandle());
		}
	}

	@Override
	public String getStoreName() {
		return "external-analysis-session";
	}

	@Override
	public EStorageMigratorType getType() {
		// Marked as a project migrator, unlike the v181 permissions migrator, which is global.
		return EStorageMigratorType.PROJECT;
	}
}
