package com.melnevo.index.repository.history;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each uniform path the {@link ElementHistoryEntry} of its last change. Read at a commit, it gives the last
 * change of each element up to that commit.
 */
@Index(name = ElementHistoryIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ElementHistoryEntry.class)
public class ElementHistoryIndex extends SerializationBasedValueIndexBase<ElementHistoryEntry>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		super(store);
	}

	/** Returns the last history entry of the given uniform path or null if none is stored. */
	public @Nullable ElementHistoryEntry getHistoryEntry(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the last history entries of the given uniform paths in the same order, null for unknown paths. */
	public List<@Nullable ElementHistoryEntry> getHistoryEntries(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/**
	 * Returns for each of the given uniform paths the path it was moved or copied from by the given commit, as the
	 * repository log records it, in the same order; {@code null} for a path the commit did not move or copy.
	 */
	public List<@Nullable String> getOriginPaths(List<String> uniformPaths, CommitDescriptor commit)
			throws StorageException {
		return CollectionUtils.map(getHistoryEntries(uniformPaths), entry -> entry != null
				&& EElementHistoryChangeType.ORIGIN_CHANGE.contains(entry.getChangeType())
				&& commit.equals(entry.getCommit()) ? entry.getOriginPath() : null);
	}

	/** Stores the given history entries by their uniform paths. */
	public void setHistoryEntries(PairList<String, ElementHistoryEntry> historyEntries) throws StorageException {
		setValues(historyEntries);
	}
}
