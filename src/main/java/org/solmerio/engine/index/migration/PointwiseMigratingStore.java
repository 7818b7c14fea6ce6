package org.solmerio.engine.index.migration;

import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that migrates every entry written to it with a {@link IPointwiseStorageMigrator} and writes the migrated
 * entries to the underlying store. Reads and removals go to the underlying store unchanged.
 */
public class PointwiseMigratingStore extends DelegatingStore {

	/** The migrator applied to the written entries. */
	private final IPointwiseStorageMigrator migrator;

	/** Constructor. */
	public PointwiseMigratingStore(IStore store, IPointwiseStorageMigrator migrator) {
		super(store);
		this.migrator = migrator;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(migrator.migrate(key, value));
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> migrated = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			migrated.addAll(migrator.migrate(keysValues.getFirst(i), keysValues.getSecond(i)));
		}
		store.put(migrated);
	}
}
