package com.melnevo.index.repository.history;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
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

	/** Stores the given history entries by their uniform paths. */
	public void setHistoryEntries(PairList<String, ElementHistoryEntry> historyEntries) throws StorageException {
		setValues(historyEntries);
	}
}
