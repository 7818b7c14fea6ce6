package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

/** Creates a {@link GlobalComparisonContributorBase} for a snapshot creation. */
@FunctionalInterface
public interface GlobalComparisonContributorFactory {

	/** Creates the contributor for the given context. */
	GlobalComparisonContributorBase create(IComparisonContributorContext.GlobalContext context);
}
