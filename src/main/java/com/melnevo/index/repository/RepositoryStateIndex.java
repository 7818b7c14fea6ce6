package com.melnevo.index.repository;

import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Helper class to manage {@link IRepositoryState} in a uniform way.
 */
@Index(name = RepositoryStateIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class RepositoryStateIndex implements IProjectIndexWithDynamicName {

	/** Placeholder name that can be replaced by another one. */
	public static final String PLACEHOLDER = "repository-state-placeholder";

	/** The name. */
	private String name;

	/**
	 * The state is stored under a single fixed key, so each index instance holds at most one
	 * state.
	 */
	private final SimpleCrudIndex<ESingletonKey, IRepositoryState> delegate;

	/** Constructor. */
	public RepositoryStateIndex(IStore store) {
		delegate = SimpleCrudIndex.forSingleKey(store, ISerializer.forSerializable());
	}

	/** Creates an index name for an Index with {@link RepositoryStateIndex#PLACEHOLDER} as name. */
	public static @NonNull String getIndexName(String repositoryIdentifier) {
		// The concrete index name is derived from the repository identifier, giving each
		// repository its own state index.
		return IProjectIndexWithDynamicName.createIndexName(repositoryIdentifier, PLACEHOLDER);
	}

	/** Updates the state in the index. Returns true if the state has changed compared to storage. */
	boolean updateState(IRepositoryState state) throws StorageException {
		Objects.requireNonNull(state, "state");

		// A missing stored state compares as null, so the first non-null state always counts as
		// changed.
		boolean changed = !Objects.equals(state, delegate.get(ESingletonKey.INSTANCE).orElse(null));
		// Writing only on change avoids rewriting an identical state and lets callers react only
		// to real changes.
		if (changed) {
			delegate.put(ESingletonKey.INSTANCE, state);
		}
		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

}
