/*
 * Keeps each key and replaces its value with the bytes from ByteArrayUtils.compress, as a
 * pointwise migrator that reports whatever storage version it was built with.
 */
package com.melnevo.core.migration.store;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Compresses a single index. */
public final class MigrateToCompressedIndex implements IPointwiseStorageMigrator {

	private final EStorageSystemVersion version;

	/** Constructor. */
	public MigrateToCompressedIndex(EStorageSystemVersion version) {
		this.version = version;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Returns exactly one pair, so every entry maps to one entry under the same key.
		return PairList.from(key, ByteArrayUtils.compress(value));
	}
}
