package org.solmerio.engine.index.resource;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the raw content of the binary elements (e.g. Simulink models) of a project, by uniform path. */
@Index(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends SerializationBasedValueIndexBase<byte[]> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "binary-content";

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	/** Returns the content of the element with the given uniform path, or null if there is none. */
	public byte @Nullable [] getContent(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}
}
