package com.melnevo.migration.impl.storage.v188;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the stored {@code ExternalAnalysisSessionInfo} entities to the class of the same name in the
 * {@code upload_sessions} package.
 */
@ThreadSafe
public class StorageVersion188Migrator extends SerializedValueMigratorBase {

	/** The session keys are prefixed with "s$%$"; all other keys are hidden from the migration. */
	private static final byte[] SESSION_KEY_PREFIX = StringUtils.stringToBytes("s$%$");

	/** Constructor */
	protected StorageVersion188Migrator() {
		// Stored values are compressed, so the base class must decompress before parsing and
		// recompress after migration.
		super(/* compressed value */ true);
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// Keys without the session prefix are hidden and skipped, because only session entries
		// hold serialized ExternalAnalysisSessionInfo objects; all other entries are left
		// untouched.
		return !ByteArrayUtils.isPrefix(SESSION_KEY_PREFIX, key);
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V188;
	}

	@Override
	public final String getStoreName() {
		return "external-analysis-session";
	}

	@Override
	public final EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Only the class name in the serialized entities changes; the field layout is kept as it
		// is, so the new class must stay field-compatible with the old one.
		renameClass("com.melnevo.index.external.input.ExternalAnalysisSessionInfo",
				"com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo", entityPool);
	}
}
