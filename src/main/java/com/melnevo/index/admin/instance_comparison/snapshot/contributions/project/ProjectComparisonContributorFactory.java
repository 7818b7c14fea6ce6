package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

/** Creates a {@link ProjectComparisonContributorBase} for a project of a snapshot creation. */
@FunctionalInterface
public interface ProjectComparisonContributorFactory {

	/** Creates the contributor for the given context. */
	ProjectComparisonContributorBase create(IComparisonContributorContext.ProjectContext context);
}
