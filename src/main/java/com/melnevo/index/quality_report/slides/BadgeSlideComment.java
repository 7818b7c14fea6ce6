/*
 * Record slide comment that, when rendered, counts how findings matching its filter changed
 * between two commits under the slide's path, and packs the added, in-changed-code and removed
 * counts into badge data. The record itself is returned inside the render data, so its filter and
 * its showUnresolvedFindings flag go along with the counts.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
/**
 * A slide comment that shows a small badge with finding delta information of the
 * slide project.
 */
public record BadgeSlideComment(
		@JsonProperty BasicFindingsFilterSettings findingFilter,
		@JsonProperty boolean showUnresolvedFindings
) implements ISlideComment {

	private static final long serialVersionUID = 1L;

	@Override
	public SlideCommentRenderData calculateRenderData(IndexLayer indexLayer,
													  ProjectBranchPath projectBranchPath,
													  CommitDescriptor start,
													  CommitDescriptor end)
			throws StorageException {
		PublicProjectId projectId = projectBranchPath.getProjectId();
		// Opens the storage system of the path's project anew on every call; a StorageException
		// from here or from the delta calculation propagates to the caller.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(
				projectId, indexLayer.openProjectStorageSystem(projectId), indexLayer);
		FindingDeltaCount delta = FindingDeltaFilterUtils.calculateFindingDeltaCountForPath(
				start, end, findingFilter, projectBranchPath.getPath(), calculationInfo);
		// Argument order matters: added findings, then findings in changed code, then removed
		// findings.
		SlideFindingBadgeRenderData badgeRenderData = new SlideFindingBadgeRenderData(delta.addedFindings(),
				delta.findingsInChangedCode(), delta.removedFindings());
		return new SlideCommentRenderData(this, badgeRenderData);
	}

	@JsonProperty
	@Override
	public BasicFindingsFilterSettings findingFilter() {
		return findingFilter;
	}

	@JsonProperty
	@Override
	public boolean showUnresolvedFindings() {
		return showUnresolvedFindings;
	}
}
