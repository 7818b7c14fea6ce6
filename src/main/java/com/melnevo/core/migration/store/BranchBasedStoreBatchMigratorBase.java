package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates a store (typically with branch/commit specific keys) by migrating the key and the value of every entry;
 * entries with hidden keys are copied as they are. Values of compressing stores are migrated uncompressed.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	/** The number of migrated entries written at once. */
	private static final int BATCH_SIZE = 1000;

	private final EStorageSystemVersion version;

	/** Whether the values are stored compressed. */
	private final boolean compressing;

	/** Constructor. */
	protected BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressing) {
		this.version = version;
		this.compressing = compressing;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** Branched stores belong to projects. */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		IStore plainInput = input;
		IStore plainOutput = output;
		if (compressing) {
			plainInput = new CompressingStore(input);
			plainOutput = new CompressingStore(output);
		}
		PairList<byte[], byte[]> allMigrated = new PairList<>();
		PairList<byte[], byte[]> batch = new PairList<>();
		StorageException[] failure = new StorageException[1];
		IStore finalOutput = plainOutput;
		// stores may call the callback from several threads
		plainInput.scan(new byte[0], (key, value) -> {
			synchronized (batch) {
				migrateEntry(key, value, batch, allMigrated, failure, finalOutput);
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		if (!batch.isEmpty()) {
			plainOutput.put(batch);
		}
		PairList<byte[], byte[]> deduplicated = new PairList<>();
		java.util.Set<String> seenKeys = new java.util.HashSet<>();
		for (int i = allMigrated.size() - 1; i >= 0; i--) {
			if (seenKeys.add(java.util.HexFormat.of().formatHex(allMigrated.getFirst(i)))) {
				deduplicated.add(allMigrated.getFirst(i), allMigrated.getSecond(i));
			}
		}
		postProcessMigratedValues(allMigrated, deduplicated);
	}

	/** Migrates one entry, writing full batches to the output; the first failure is kept and stops the migration. */
	private void migrateEntry(byte[] key, byte[] value, PairList<byte[], byte[]> batch,
			PairList<byte[], byte[]> allMigrated, StorageException[] failure, IStore output) {
			if (failure[0] != null) {
				return;
			}
			try {
				byte[] migratedKey = key;
				byte[] migratedValue = value;
				if (!isHiddenKey(key)) {
					migratedKey = migrateKey(key);
					migratedValue = migrateValue(key, value);
				}
				if (migratedKey == null || migratedValue == null) {
					return;
				}
				batch.add(migratedKey, migratedValue);
				allMigrated.add(migratedKey, migratedValue);
				if (batch.size() >= BATCH_SIZE) {
					output.put(batch);
					batch.clear();
				}
			} catch (StorageException e) {
				failure[0] = e;
			}
	}

	/** Returns the migrated key (null to drop the entry); by default the same key. */
	protected byte[] migrateKey(byte[] originalKey) {
		return originalKey;
	}

	/** Returns the migrated value (null to drop the entry). */
	protected abstract byte[] migrateValue(byte[] key, byte[] value) throws StorageException;

	/** Whether the entry of the key is copied unchanged. */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}

	/**
	 * Called after all entries were migrated with all migrated entries and with the entries deduplicated by key (the
	 * last written value of each key).
	 */
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues,
			PairList<byte[], byte[]> deduplicatedMigratedValues) throws StorageException {
		// nothing by default
	}
}
