/*
 * Context records handed to comparison contributors: each variant carries the index layer, end
 * timestamp and detailed flag, and the sealed interface permits only the global and the
 * per-project record declared here.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

sealed public interface IComparisonContributorContext {

	public IndexLayer indexLayer();

	public long endTimestamp();

	public boolean detailed();

	public record GlobalContext(IndexLayer indexLayer, long endTimestamp, boolean detailed)
			implements IComparisonContributorContext {

	}

	/**
	 * Adds project identifiers, an optional branch name and the analysis profile version to the
	 * shared fields.
	 */
	public record ProjectContext(IndexLayer indexLayer, long endTimestamp, boolean detailed,
								 InternalProjectId internalProjectId, PublicProjectId publicProjectId,
								 @Nullable String branchName, EAnalysisProfileVersion analysisProfileVersion)
			implements IComparisonContributorContext {
	}
}
