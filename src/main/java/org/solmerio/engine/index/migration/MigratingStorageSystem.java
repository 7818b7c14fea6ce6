package org.solmerio.engine.index.migration;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.core.migration.store.IMultiStoreMigrator;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.core.migration.store.IStorageMigrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system that takes the data of the previous storage version and writes it, migrated into its version, to
 * the underlying storage system. Entries written to stores with a pointwise migrator are migrated as they are written;
 * stores with a batch or multi-store migrator are collected in temporary stores and migrated by
 * {@link #batchMigrate(Consumer)}. Stores without migrator are passed through.
 */
public class MigratingStorageSystem implements IStorageSystem {

	/** The version into which the data is migrated. */
	private final EStorageSystemVersion version;

	/** The storage system receiving the migrated data. */
	private final IStorageSystem delegate;

	/** Creates the temporary stores. */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** The migrators of this version by store name. */
	private final Map<String, IStorageMigrator> storeMigrators;

	/** The migrator of this version for all stores without a migrator of their own. */
	private final @Nullable IPointwiseStorageMigrator generalMigrator;

	/** The opened stores by name. */
	private final Map<String, IStore> openedStores = new HashMap<>();

	/** The temporary stores holding the data of the previous version for batch migrations, by store name. */
	private final Map<String, IStore> batchInputStores = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param schema
	 *            the index schema of the migrated storage system; the stores are migrated by name, so it only
	 *            documents which stores the migrated system holds.
	 */
	public MigratingStorageSystem(EStorageSystemVersion version, IStorageSystem delegate, IndexSchema schema,
			IFactory<IStore, StorageException> tempStoreCreator, Map<String, IStorageMigrator> storeMigrators,
			@Nullable IPointwiseStorageMigrator generalMigrator) {
		this.version = version;
		this.delegate = delegate;
		this.tempStoreCreator = tempStoreCreator;
		this.storeMigrators = storeMigrators;
		this.generalMigrator = generalMigrator;
	}

	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		IStore store = openedStores.get(name);
		if (store == null) {
			store = createStore(name);
			openedStores.put(name, store);
		}
		return store;
	}

	/** Creates the store receiving the data of the previous version for the store of the given name. */
	private IStore createStore(String name) throws StorageException {
		IStorageMigrator migrator = storeMigrators.get(name);
		if (migrator == null) {
			migrator = generalMigrator;
		}
		if (migrator == null) {
			return delegate.openStore(name);
		}
		if (migrator instanceof IPointwiseStorageMigrator pointwiseMigrator) {
			return new PointwiseMigratingStore(delegate.openStore(name), pointwiseMigrator);
		}
		IStore input = tempStoreCreator.create();
		batchInputStores.put(name, input);
		return input;
	}

	/**
	 * Runs the batch and multi-store migrations of the data collected so far, writing their results to the
	 * underlying storage system.
	 */
	public synchronized void batchMigrate(Consumer<String> statusConsumer) throws StorageException {
		List<IMultiStoreMigrator> multiStoreMigrators = new ArrayList<>();
		for (Map.Entry<String, IStore> input : batchInputStores.entrySet()) {
			IStorageMigrator migrator = storeMigrators.get(input.getKey());
			if (migrator instanceof IMultiStoreMigrator multiStoreMigrator) {
				if (!multiStoreMigrators.contains(multiStoreMigrator)) {
					multiStoreMigrators.add(multiStoreMigrator);
				}
			} else {
				statusConsumer.accept("Migrating store '" + input.getKey() + "' to " + version);
				((IBatchStorageMigrator) migrator).migrate(input.getValue(), delegate.openStore(input.getKey()),
						tempStoreCreator);
			}
		}
		for (IMultiStoreMigrator migrator : multiStoreMigrators) {
			statusConsumer.accept("Migrating stores " + migrator.getOutputStoreNames() + " to " + version);
			Map<String, IStore> inputStores = new HashMap<>();
			for (String name : migrator.getInputStoreNames()) {
				IStore input = batchInputStores.get(name);
				if (input == null) {
					input = tempStoreCreator.create();
				}
				inputStores.put(name, input);
			}
			Map<String, IStore> outputStores = new HashMap<>();
			for (String name : migrator.getOutputStoreNames()) {
				outputStores.put(name, delegate.openStore(name));
			}
			migrator.migrate(inputStores, outputStores);
		}
		// data written later starts a new batch
		openedStores.keySet().removeAll(batchInputStores.keySet());
		batchInputStores.clear();
	}

	@Override
	public synchronized void removeStore(String name) throws StorageException {
		openedStores.remove(name);
		batchInputStores.remove(name);
		delegate.removeStore(name);
	}

	@Override
	public synchronized List<String> getStoreNames() throws StorageException {
		List<String> names = new ArrayList<>(delegate.getStoreNames());
		for (String name : batchInputStores.keySet()) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}
}
