package com.melnevo.index.issues;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The issue metrics defined for a project, by their names. Issue metrics are computed over the results of stored
 * issue (and spec item) queries, whose uniform paths they are shown at.
 */
@Index(name = IssueMetricIndex.INDEX_NAME, valueClasses = { IssueMetricDescriptor.class })
public class IssueMetricIndex extends ChangeTrackingValueIndexBase<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-metrics";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/** Whether the uniform path denotes a stored issue or spec item query, whose metrics are issue metrics. */
	public static boolean isIssueMetricPath(String uniformPath) {
		UniformPath.EType type = UniformPath.parse(uniformPath).getType();
		return type == UniformPath.EType.ISSUE_QUERY || type == UniformPath.EType.SPEC_ITEM_QUERY;
	}
}
