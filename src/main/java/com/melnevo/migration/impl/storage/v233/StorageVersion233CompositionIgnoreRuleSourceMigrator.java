/*
 * Adds a source enum field, set to a fixed literal, to serialized ignore-violation requests in the
 * exclusion-rule index that the v231 migrator fills. Unlike the v232 migrator it overrides no key
 * filter, so migrate edits the entity pool without narrowing keys here.
 */
package com.melnevo.migration.impl.storage.v233;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Adds the Xray source to every {@code IgnoreViolationRequest} in the shared exclusion rule index. */
@ThreadSafe
public class StorageVersion233CompositionIgnoreRuleSourceMigrator extends SerializedValueMigratorBase {

	private static final String IGNORE_VIOLATION_REQUEST_CLASS_NAME =
			"com.melnevo.index.repository.sca.IgnoreViolationRequest";

	private static final String SOURCE_FIELD = "source";

	private static final String VIOLATION_SOURCE_ENUM_NAME = "com.melnevo.index.repository.sca.EViolationSource";

	private static final String JFROG_XRAY_LITERAL = "JFROG_XRAY";

	private static final String STORE_NAME = "composition-exclusion-rule-index";

	public StorageVersion233CompositionIgnoreRuleSourceMigrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass requestClass = entityPool.findClass(IGNORE_VIOLATION_REQUEST_CLASS_NAME);
		// Returns early when the pool holds no request class or the field already exists, which
		// keeps repeated runs from adding it twice.
		if (requestClass == null || requestClass.getField(SOURCE_FIELD) != null) {
			return;
		}

		// Each stored request gets the new field with the fixed enum literal as its value.
		new SerializedClassFieldMigrator(entityPool).addEnumField(IGNORE_VIOLATION_REQUEST_CLASS_NAME, SOURCE_FIELD,
				VIOLATION_SOURCE_ENUM_NAME, JFROG_XRAY_LITERAL);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V233;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
