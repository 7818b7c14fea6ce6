package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for migrators that only advance the data version and keep the
 * stored records unchanged.
 */
@ThreadSafe
public abstract class NoOpAiReviewStoreMigratorBase implements IPointwiseStorageMigrator {

	@Override
	public String getStoreName() {
		// Must match the store name the migration framework uses to select the store these
		// migrators apply to.
		return "ai-merge-request-review";
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Returns exactly one pair, the input key and value unchanged, so every record survives
	 * one-to-one.
	 */
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		PairList<byte[], byte[]> result = new PairList<>(1);
		result.add(key, value);
		return result;
	}
}
