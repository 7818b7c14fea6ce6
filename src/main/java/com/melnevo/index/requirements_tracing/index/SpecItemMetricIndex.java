package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The spec item metrics defined for a project, by their names.
 */
@Index(name = SpecItemMetricIndex.INDEX_NAME, valueClasses = { IssueMetricDescriptor.class })
public class SpecItemMetricIndex extends ChangeTrackingValueIndexBase<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-metrics";

	/** Constructor. */
	public SpecItemMetricIndex(IStore store) {
		super(store);
	}
}
