package com.melnevo.index.code_clones;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the {@link CloneClassInfo}s by clone class id. */
@Index(name = CloneClassIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = CloneClassInfo.class)
public class CloneClassIndex extends SerializationBasedValueIndexBase<CloneClassInfo> implements IProjectIndex {

	/** This index' name. */
	public static final String INDEX_NAME = "clone-classes";

	public CloneClassIndex(IStore store) {
		super(store);
	}

	/** Returns the clone classes with the ids ({@code null} for unknown ids). */
	public List<@Nullable CloneClassInfo> getCloneClasses(List<String> cloneClassIds) throws StorageException {
		return getValues(cloneClassIds);
	}

	/** Stores the clone classes by id. */
	public void setCloneClasses(PairList<String, CloneClassInfo> cloneClassesById) throws StorageException {
		setValues(cloneClassesById);
	}

	/** Removes the clone classes with the ids. */
	public void removeCloneClasses(List<String> cloneClassIds) throws StorageException {
		if (!cloneClassIds.isEmpty()) {
			removeValues(cloneClassIds);
		}
	}
}
