package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index for storing BasicTokenElementInfo per file. */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class BasicTokenElementIndex
		extends SerializationBasedValueIndexBase<BasicTokenElementInfo> implements
		IProjectIndex, IUniformPathKeyIndex<BasicTokenElementInfo> {

	/** The name of this index. */
	public static final String INDEX_NAME = "basic-token-elements";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		// The index is both compressed and branched through the annotation, so this class only
		// supplies the store; values are keyed by uniform path.
		super(store);
	}
}
