package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.utils.ProjectUtils;

import org.solmerio.engine.core.core.SolmeRioException;

/** Collects the configuration of the project with the version of its analysis profile. */
public class ProjectConfigurationComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Project Configuration";

	/** Constructor. */
	public ProjectConfigurationComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public ProjectConfigurationComparisonContribution createComparisonInput() throws SolmeRioException {
		return new ProjectConfigurationComparisonContribution(CONTRIBUTOR_NAME, getProject(),
				ProjectUtils.retrieveProjectConfig(context.internalProjectId(), context.indexLayer()),
				context.analysisProfileVersion());
	}
}
