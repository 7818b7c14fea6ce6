package com.melnevo.core.option;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes that store options. Options are stored under keys of the form "category:optionId", where
 * the option id of an entry of a multi option is "name/selector" (see {@link OptionRegistryBase}).
 */
public abstract class OptionIndexBase {

	/** The stored options by key. */
	private final ValueIndex<IOption> delegate;

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the option stored under the given key, or {@code null} if there is none. */
	public @Nullable IOption getOption(String key) throws StorageException {
		return delegate.getValue(key);
	}

	/** Stores the option under the given key, replacing an option stored there before. */
	public void setOption(String key, IOption option) throws StorageException {
		delegate.setValue(key, option);
	}

	/** Removes the option stored under the given key. */
	public void removeOption(String key) throws StorageException {
		delegate.removeValue(key);
	}

	/** Returns all options whose key starts with the given prefix, by key. */
	public PairList<String, IOption> getOptionsStartingWith(String keyPrefix) throws StorageException {
		return delegate.getEntriesStartingWith(keyPrefix);
	}
}
