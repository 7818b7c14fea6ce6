package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link ParetoListDescriptor}s of a project by name. */
@Index(name = ParetoListIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = ParetoListDescriptor.class)
public class ParetoListIndex extends SerializationBasedValueIndexBase<ParetoListDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "pareto-lists";

	/** Constructor. */
	public ParetoListIndex(IStore store) {
		super(store);
	}
}
