package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.core.core.SolmeRioException;

/** Collects data of the whole instance (not of a single project) for an instance comparison snapshot. */
public abstract class GlobalComparisonContributorBase {

	/** The context of the snapshot creation. */
	protected final IComparisonContributorContext.GlobalContext context;

	protected GlobalComparisonContributorBase(IComparisonContributorContext.GlobalContext context) {
		this.context = context;
	}

	/** Collects the data and returns it as contribution to the snapshot. */
	public abstract GlobalComparisonContributionBase createComparisonInput() throws SolmeRioException;
}
