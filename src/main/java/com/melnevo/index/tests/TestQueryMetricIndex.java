package com.melnevo.index.tests;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The test metrics defined for a project, by their names. Test metrics are computed over the results of stored test
 * queries; like issue and spec item metrics they are described by {@link IssueMetricDescriptor}s.
 */
@Index(name = TestQueryMetricIndex.INDEX_NAME, valueClasses = { IssueMetricDescriptor.class })
public class TestQueryMetricIndex extends ChangeTrackingValueIndexBase<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-query-metrics";

	/** Constructor. */
	public TestQueryMetricIndex(IStore store) {
		super(store);
	}
}
