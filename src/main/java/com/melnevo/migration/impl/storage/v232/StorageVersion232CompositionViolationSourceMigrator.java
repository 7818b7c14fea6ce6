/*
 * Adds a source enum field, set to a fixed literal, to serialized composition violations stored
 * under scan-result keys of the scan index. isHiddenKey decides which keys count, and migrate
 * changes the class layout in the deserialized entity pool of those values.
 */
package com.melnevo.migration.impl.storage.v232;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Adds the Xray source to every {@code CompositionViolation} in the scan results of the Xray index. */
@ThreadSafe
public class StorageVersion232CompositionViolationSourceMigrator extends SerializedValueMigratorBase {

	private static final String COMPOSITION_VIOLATION_CLASS_NAME =
			"com.melnevo.index.repository.sca.CompositionViolation";

	private static final String SOURCE_FIELD = "source";

	private static final String VIOLATION_SOURCE_ENUM_NAME = "com.melnevo.index.repository.sca.EViolationSource";

	private static final String JFROG_XRAY_LITERAL = "JFROG_XRAY";

	private static final String STORE_NAME = "jfrog-xray-index";

	private static final String SCAN_RESULT_KEY_PREFIX = "s#-#";

	public StorageVersion232CompositionViolationSourceMigrator() {
		super(true);
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// Returns true for every key that does not begin with s#-#, so keys such as s#-#42 are the
		// only ones left visible.
		return !StringUtils.bytesToString(key).startsWith(SCAN_RESULT_KEY_PREFIX);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass violationClass = entityPool.findClass(COMPOSITION_VIOLATION_CLASS_NAME);
		// Stops when this pool holds no violation class or the class already has the field, so a
		// second run adds nothing.
		if (violationClass == null || violationClass.getField(SOURCE_FIELD) != null) {
			return;
		}

		// Existing violations receive the new field with the fixed enum literal as their value.
		new SerializedClassFieldMigrator(entityPool).addEnumField(COMPOSITION_VIOLATION_CLASS_NAME, SOURCE_FIELD,
				VIOLATION_SOURCE_ENUM_NAME, JFROG_XRAY_LITERAL);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V232;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
