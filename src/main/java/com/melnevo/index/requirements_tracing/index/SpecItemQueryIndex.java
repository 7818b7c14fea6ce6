package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.query.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The stored spec item queries of a project, by their names.
 */
@Index(name = SpecItemQueryIndex.INDEX_NAME, valueClasses = { StoredQueryDescriptor.class })
public class SpecItemQueryIndex extends ChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-queries";

	/** Constructor. */
	public SpecItemQueryIndex(IStore store) {
		super(store);
	}
}
