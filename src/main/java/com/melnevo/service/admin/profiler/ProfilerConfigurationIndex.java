package com.melnevo.service.admin.profiler;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global persistent index storing named profiling configurations */
@Index(name = ProfilerConfigurationIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class ProfilerConfigurationIndex implements IGlobalIndex {

	/** The file name of the global index storing ProfilerConfigurations */
	public static final String INDEX_NAME = "profiler-configurations";

	/** The delegate {@link SerializationBasedValueIndex} that stores the persistent ProfilerConfigurations. */
	private final SerializationBasedValueIndex<ProfilerConfiguration> delegateIndex;

	/** Constructor */
	public ProfilerConfigurationIndex(IStore store)  {
		// Values are stored by serialization, so changes to ProfilerConfiguration's serialized
		// form affect previously stored entries and backups.
		delegateIndex = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Loads all {@link ProfilerConfiguration}s from the data store.
	 */
	public List<ProfilerConfiguration> getAllProfilerConfigurations() throws StorageException {
		// Only the values are returned and the keys are dropped. Each key equals the value's
		// configurationId, because the store method keys entries that way.
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/**
	 * Loads the {@link ProfilerConfiguration} with the given name, if it exists.
	 */
	public @Nullable ProfilerConfiguration getProfilerConfiguration(String configurationId)
			throws StorageException {
		// This returns null when no configuration is stored under the id.
		return delegateIndex.getValue(configurationId);
	}

	/**
	 * Stores a given {@link ProfilerConfiguration} indiscriminately. If a {@link ProfilerConfiguration}
	 * with the same name already exists, it is overwritten.
	 */
	public void storeProfilerConfiguration(ProfilerConfiguration profilerConfiguration)
			throws StorageException {
		// Entries are keyed by configurationId, so storing a configuration with an existing id
		// replaces the earlier entry.
		delegateIndex.setValue(profilerConfiguration.configurationId(), profilerConfiguration);
	}

	/** Removes the {@link ProfilerConfiguration} with the given name. */
	public void removeProfilerConfiguration(String configurationId)
			throws StorageException {
		// The removal is applied directly to the delegate index, whether or not an entry exists
		// for this id.
		delegateIndex.removeValue(configurationId);
	}
}
