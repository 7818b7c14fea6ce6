package com.melnevo.index.issues;

import com.melnevo.index.query.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The stored issue queries of a project, by their names.
 */
@Index(name = IssueQueryIndex.INDEX_NAME, valueClasses = { StoredQueryDescriptor.class })
public class IssueQueryIndex extends ChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-queries";

	/** Constructor. */
	public IssueQueryIndex(IStore store) {
		super(store);
	}
}
