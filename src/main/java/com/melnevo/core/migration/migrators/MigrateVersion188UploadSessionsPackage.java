/*
 * Rewrites the serialized values of the per-project "external-analysis-session" store at storage
 * version V188, moving the stored session info class to its new package. Only keys that start with
 * the session prefix are passed to migrate.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the external analysis session info class to its new package.
 */
@ThreadSafe
public class MigrateVersion188UploadSessionsPackage extends SerializedValueMigratorBase {

	private static final byte[] SESSION_KEY_PREFIX = StringUtils.stringToBytes("s$%$");

	/**
	 * Constructor.
	 */
	protected MigrateVersion188UploadSessionsPackage() {
		// Values in this store are handled as compressed.
		super(true);
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// A key is hidden unless it begins with SESSION_KEY_PREFIX, so other entries in the store
		// are left untouched.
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
		// Both fully qualified names must match the stored class names exactly, or no entity is
		// renamed.
		renameClass("com.melnevo.index.external.input.ExternalAnalysisSessionInfo",
				"com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo", entityPool);
	}
}
