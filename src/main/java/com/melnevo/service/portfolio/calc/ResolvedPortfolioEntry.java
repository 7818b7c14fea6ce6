/*
 * Bundles one portfolio entry's identifiers, commit range, path, configuration names and project
 * data with the project's shared ProjectMetricAccess, so each cell handler takes everything it
 * needs from one value.
 */
package com.melnevo.service.portfolio.calc;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.PortfolioEntryKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A portfolio entry with its project data resolved for cell calculation.
 */
public record ResolvedPortfolioEntry(UUID entryId, PublicProjectId projectId, String entryName, String organizationPath,
									 @Nullable String analysisProfileName, EQualityGoal qualityGoal,
									 CommitDescriptor baselineCommit, CommitDescriptor endCommit,
									 UniformPath uniformPath, @Nullable String thresholdConfigurationName,
									 @Nullable List<String> coverageSources, Map<String, String> projectProperties,
									 ProjectInfo projectInfo, ProjectMetricAccess metricAccess, IndexLayer indexLayer) {

	/**
	 * Delegates to the metric access, so this storage info always belongs to the same project as
	 * the cache the entry reads through.
	 */
	public IStorageInfo storageInfo() {
		return metricAccess.getStorageInfo();
	}

	/**
	 * Combines the project's internal id, not the public project id, with the entry id.
	 */
	public PortfolioEntryKey entryKey() {
		return new PortfolioEntryKey(projectInfo.getInternalId(), entryId);
	}

}
