/*
 * Rewrites each value of the external-analysis-results store. It parses the value into a
 * serialized entity pool, renames one class in it, and serializes the pool's root entities back to
 * bytes. migrateValue returns only the new value, so the key is received but not changed here.
 */
package com.melnevo.migration.impl.storage.v178;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames the internal {@link com.melnevo.core.analysis.KeyDelta} class to
 * {@link com.melnevo.index.external.ExternalAnalysisCommitInfo.FileDelta}.
 */
@ThreadSafe
public class StorageVersion178Migrator extends BranchBasedStoreBatchMigratorBase {

	private static final String STORE_NAME = "external-analysis-results";
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V178;

	public StorageVersion178Migrator() {
		super(VERSION, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			entityPool.renameClass("com.melnevo.core.analysis.KeyDelta",
					"com.melnevo.index.external.ExternalAnalysisCommitInfo$FileDelta");
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}
}
