package org.solmerio.engine.persistence.store.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

/**
 * Storage whose storage systems are partitions of one store. Each storage system gets a number (its first four key
 * bytes); the numbers are registered under keys starting with 0xFF. If the store is an {@link InMemoryStore} kept in a
 * file, maintenance and closing write it back.
 */
public class PartitionedStorageSystem implements IStorageSystemProvider, ISnapshotBackupCapability,
		IStorageInfoCapability, IPeriodicMaintenanceCapability {

	/** Key prefix of the registered storage system names. */
	private static final byte[] NAME_PREFIX = { (byte) 0xFF, 'P' };

	/** Key of the next free storage system number. */
	private static final byte[] NEXT_NUMBER_KEY = { (byte) 0xFF, 'N' };

	/** The store holding everything. */
	private final IStore store;

	/** Constructor. */
	public PartitionedStorageSystem(IStore store) {
		this.store = store;
	}

	@Override
	public IStorageSystem openStorageSystem(String name) throws StorageException {
		byte[] nameKey = ByteArrayUtils.concat(NAME_PREFIX, StringUtils.stringToBytes(name));
		Lock lock = store.obtainLock("storage-systems");
		lock.lock();
		try {
			byte[] number = store.get(nameKey);
			if (number == null) {
				byte[] next = store.get(NEXT_NUMBER_KEY);
				number = next == null ? ByteArrayUtils.intToByteArray(1) : next;
				store.put(NEXT_NUMBER_KEY, ByteArrayUtils.intToByteArray(ByteArrayUtils.byteArrayToInt(number) + 1));
				store.put(nameKey, number);
			}
			return new SingleStoreBasedStorageSystem(store, ByteArrayUtils.byteArrayToInt(number));
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeStorageSystem(String name) throws StorageException {
		byte[] nameKey = ByteArrayUtils.concat(NAME_PREFIX, StringUtils.stringToBytes(name));
		Lock lock = store.obtainLock("storage-systems");
		lock.lock();
		try {
			byte[] number = store.get(nameKey);
			if (number != null) {
				store.removeByPrefix(number);
				store.remove(nameKey);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<String> getStorageSystemNames() throws StorageException {
		List<String> names = new ArrayList<>();
		store.scanKeys(NAME_PREFIX,
				(key, value) -> names.add(StringUtils.bytesToString(ByteArrayUtils.removePrefix(NAME_PREFIX, key))));
		return names;
	}

	@Override
	public <T> Optional<T> getCapability(Class<T> capabilityType) {
		if (capabilityType == RemovalCostCapability.class) {
			return Optional.of(capabilityType.cast(new RemovalCostCapability(true)));
		}
		return IStorageSystemProvider.super.getCapability(capabilityType);
	}

	@Override
	public void createSnapshotBackup(ISnapshotConsumer consumer) throws StorageException, IOException {
		for (String partition : getStorageSystemNames()) {
			IStorageSystem storageSystem = openStorageSystem(partition);
			for (String storeName : storageSystem.getStoreNames()) {
				consumer.startStore(partition, storeName);
				for (var entry : StorageUtils.listKeysStartingWith(new byte[0], storageSystem.openStore(storeName))) {
					byte[] value = storageSystem.openStore(storeName).get(entry);
					if (value != null) {
						consumer.writeKeyValue(entry, value);
					}
				}
				consumer.endStore();
			}
		}
	}

	@Override
	public String getStorageInfo() throws StorageException {
		StringBuilder info = new StringBuilder();
		for (String partition : getStorageSystemNames()) {
			IStorageSystem storageSystem = openStorageSystem(partition);
			info.append(partition).append(":\n");
			for (String storeName : storageSystem.getStoreNames()) {
				int entries = StorageUtils.listKeys(storageSystem.openStore(storeName)).size();
				info.append("  ").append(storeName).append(": ").append(entries).append(" entries\n");
			}
		}
		return info.toString();
	}

	@Override
	public void performMaintenance(PersistenceMaintenanceTrigger trigger) throws StorageException {
		flush();
	}

	/** Writes the data to its file, if it is kept in one. */
	public void flush() throws StorageException {
		if (store instanceof InMemoryStore inMemoryStore) {
			inMemoryStore.flush();
		}
	}

	@Override
	public void close() throws StorageException {
		flush();
	}

	/**
	 * A storage system whose stores are partitions of one store, all keys starting with the number of the storage
	 * system. The names of the stores are registered under the number followed by 0; the entries of a store lie under
	 * the number followed by 1 and the store's partition prefix.
	 */
	public static class SingleStoreBasedStorageSystem implements IStorageSystem {

		/** The store holding the storage system. */
		private final IStore store;

		/** The key prefix of the registered store names. */
		private final byte[] namePrefix;

		/** The key prefix of the store entries. */
		private final byte[] dataPrefix;

		/** Constructor. */
		public SingleStoreBasedStorageSystem(IStore store, int number) {
			this.store = store;
			byte[] numberBytes = ByteArrayUtils.intToByteArray(number);
			this.namePrefix = ByteArrayUtils.concat(numberBytes, new byte[] { 0 });
			this.dataPrefix = ByteArrayUtils.concat(numberBytes, new byte[] { 1 });
		}

		@Override
		public IStore openStore(String name) throws StorageException {
			byte[] nameKey = ByteArrayUtils.concat(namePrefix, StringUtils.stringToBytes(name));
			if (store.get(nameKey) == null) {
				store.put(nameKey, new byte[0]);
			}
			return new DelegatingPartitionStore(store, dataPrefix(name));
		}

		/** Returns the key prefix of the entries of the store. */
		private byte[] dataPrefix(String name) {
			return ByteArrayUtils.concat(dataPrefix, DelegatingPartitionStore.buildStoragePathPrefix(name));
		}

		@Override
		public void removeStore(String name) throws StorageException {
			store.removeByPrefix(dataPrefix(name));
			store.remove(ByteArrayUtils.concat(namePrefix, StringUtils.stringToBytes(name)));
		}

		@Override
		public List<String> getStoreNames() throws StorageException {
			List<String> names = new ArrayList<>();
			store.scanKeys(namePrefix,
					(key, value) -> names.add(StringUtils.bytesToString(ByteArrayUtils.removePrefix(namePrefix, key))));
			return names;
		}
	}
}
