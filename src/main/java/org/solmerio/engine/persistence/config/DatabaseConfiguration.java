package org.solmerio.engine.persistence.config;

import java.io.File;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * The configuration of the database of the server: its type, the directory holding its data, the cache size and an
 * optional description of how the data is sharded over several databases.
 */
public class DatabaseConfiguration {

	/** Name of the file in the storage directory holding the data of a {@link EDatabaseType#MEMORY} database. */
	public static final String MEMORY_STORE_FILE_NAME = "storage.db";

	/** The types of databases. */
	public enum EDatabaseType {

		/** All data is held in memory; with a storage directory, it is also kept in a file there. */
		MEMORY(false),

		/** A RocksDB database in the storage directory. */
		ROCKSDB(true);

		/** Whether the database works on the local disk. */
		private final boolean localDiskBased;

		EDatabaseType(boolean localDiskBased) {
			this.localDiskBased = localDiskBased;
		}

		/** Whether the database works on the local disk. */
		public boolean isLocalDiskBased() {
			return localDiskBased;
		}
	}

	/** The type of the database. */
	private final EDatabaseType databaseType;

	/** The directory holding the data, or {@code null}. */
	private final @Nullable File storageDirectory;

	/** The size of the database cache in MB. */
	private final long cacheSizeMB;

	/** The description of the sharding, or {@code null} for a single database. */
	private final @Nullable String shardingDescription;

	/** Constructor. */
	public DatabaseConfiguration(EDatabaseType databaseType, @Nullable File storageDirectory, long cacheSizeMB,
			@Nullable String shardingDescription) {
		this.databaseType = databaseType;
		this.storageDirectory = storageDirectory;
		this.cacheSizeMB = cacheSizeMB;
		this.shardingDescription = shardingDescription;
	}

	/** Returns the type of the database. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the directory holding the data ({@code null} for a memory database not kept in a file). */
	public @Nullable File getStorageDirectory() {
		return storageDirectory;
	}

	/** Returns the size of the database cache in MB. */
	public long getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the description of the sharding, if the data is sharded. */
	public Optional<String> getShardingDescription() {
		return Optional.ofNullable(shardingDescription);
	}

	/** Creates and opens the storage described by this configuration. */
	public IStorageSystemProvider createStorageSystemProvider(int numWorkers) throws StorageException {
		if (databaseType != EDatabaseType.MEMORY) {
			throw new StorageException("Database type " + databaseType + " is not supported by this server build");
		}
		if (storageDirectory == null) {
			return new PartitionedStorageSystem(new InMemoryStore());
		}
		return new PartitionedStorageSystem(new InMemoryStore(new File(storageDirectory, MEMORY_STORE_FILE_NAME)));
	}
}
