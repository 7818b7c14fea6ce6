package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores per uniform path the clones ({@link CloneInfo}s) of the element. */
@Index(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = CloneInfo.class)
public class CloneListIndex extends SerializationBasedValueIndexBase<ArrayList<CloneInfo>> implements IProjectIndex {

	/** This index' name. */
	public static final String INDEX_NAME = "clone-lists";

	public CloneListIndex(IStore store) {
		super(store);
	}

	/** Returns the clone lists of the paths ({@code null} for paths without entry). */
	public List<@Nullable ArrayList<CloneInfo>> getCloneLists(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Stores the clone lists by path. */
	public void setCloneLists(PairList<String, ArrayList<CloneInfo>> cloneLists) throws StorageException {
		setValues(cloneLists);
	}

	/** Removes the entries of the paths. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		if (!uniformPaths.isEmpty()) {
			removeValues(uniformPaths);
		}
	}
}
