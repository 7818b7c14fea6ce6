package com.melnevo.ui;

import com.melnevo.core.config.ServerConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Distributes the storage systems (the global one and one per project) over several databases ("shards"). The
 * sharding description of the database configuration lists the storage directories of the shards, separated by
 * commas. The global storage system lives in the first shard; each other storage system stays in the shard that
 * holds it, and new ones go to the shard with the fewest storage systems. The description is recorded in the global
 * meta index, since data becomes unreachable if the shards change.
 */
public class StorageShardingSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The key of the sharding description in the global meta index. */
	private static final String SHARDING_DESCRIPTION_KEY = "storage-sharding-description";

	/** The configuration of the server. */
	private final ServerConfiguration configuration;

	/** The configuration of the database, which the shards share apart from their directory. */
	private final DatabaseConfiguration databaseConfiguration;

	/** The shards. */
	private final List<IStorageSystemProvider> shards = new ArrayList<>();

	/** The sharding description. */
	private String shardingDescription = "";

	/** Constructor. */
	public StorageShardingSupport(ServerConfiguration configuration, DatabaseConfiguration databaseConfiguration) {
		this.configuration = configuration;
		this.databaseConfiguration = databaseConfiguration;
	}

	/** Opens the shards of the given description and returns the provider that distributes over them. */
	public IStorageSystemProvider createStorageSystemProvider(String shardingDescription) throws StorageException {
		this.shardingDescription = shardingDescription;
		try {
			for (String directory : shardingDescription.split(",")) {
				if (!directory.isBlank()) {
					shards.add(new DatabaseConfiguration(databaseConfiguration.getDatabaseType(),
							new File(directory.trim()), databaseConfiguration.getCacheSizeMB(), null)
							.createStorageSystemProvider(configuration.getNumWorkers()));
				}
			}
		} catch (StorageException e) {
			for (IStorageSystemProvider shard : shards) {
				try {
					shard.close();
				} catch (StorageException closeException) {
					e.addSuppressed(closeException);
				}
			}
			shards.clear();
			throw e;
		}
		if (shards.isEmpty()) {
			throw new StorageException("The sharding description names no shard: " + shardingDescription);
		}
		return new ShardedStorageSystemProvider();
	}

	/** Logs how the storage systems are distributed over the shards of the given storage layer. */
	public void connectToStorageLayer(IndexLayer indexLayer) throws StorageException {
		for (int i = 0; i < shards.size(); i++) {
			LOGGER.info("Storage shard {} holds {} storage systems", i, shards.get(i).getStorageSystemNames().size());
		}
	}

	/**
	 * Records the sharding description in the given global meta index, or checks it against the one recorded.
	 *
	 * @throws StorageException if the shards differ from those the data was stored with
	 */
	public void setGlobalMetaIndex(MetaIndex globalMetaIndex) throws StorageException {
		String recordedDescription = globalMetaIndex.getStringValue(SHARDING_DESCRIPTION_KEY).orElse(null);
		if (recordedDescription == null) {
			globalMetaIndex.setStringValue(SHARDING_DESCRIPTION_KEY, shardingDescription);
		} else if (!recordedDescription.equals(shardingDescription)) {
			throw new StorageException("The storage was sharded as " + recordedDescription
					+ ", but the configuration describes the shards " + shardingDescription);
		}
	}

	/** Returns the shard that holds (or is to hold) the storage system with the given name. */
	private IStorageSystemProvider getShard(String storageSystemName) throws StorageException {
		if (IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME.equals(storageSystemName)) {
			return shards.get(0);
		}
		IStorageSystemProvider leastLoadedShard = shards.get(0);
		int leastLoad = Integer.MAX_VALUE;
		for (IStorageSystemProvider shard : shards) {
			List<String> names = shard.getStorageSystemNames();
			if (names.contains(storageSystemName)) {
				return shard;
			}
			if (names.size() < leastLoad) {
				leastLoad = names.size();
				leastLoadedShard = shard;
			}
		}
		return leastLoadedShard;
	}

	/** The provider that distributes the storage systems over the shards. */
	private class ShardedStorageSystemProvider implements IStorageSystemProvider {

		@Override
		public synchronized IStorageSystem openStorageSystem(String name) throws StorageException {
			return getShard(name).openStorageSystem(name);
		}

		@Override
		public synchronized void removeStorageSystem(String name) throws StorageException {
			getShard(name).removeStorageSystem(name);
		}

		@Override
		public List<String> getStorageSystemNames() throws StorageException {
			List<String> names = new ArrayList<>();
			for (IStorageSystemProvider shard : shards) {
				names.addAll(shard.getStorageSystemNames());
			}
			return names;
		}

		@Override
		public void close() throws StorageException {
			for (IStorageSystemProvider shard : shards) {
				shard.close();
			}
		}
	}
}
