package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.permissions.roles.EProjectPermission;

/**
 * Base class for slide APIs. Has some utility methods relevant to slides.
 */
public abstract class SlideServiceBase extends ApiBase {

	/**
	 * Injected from the path template that the subclasses declare, api/reports/{reportId}/slides/.
	 */
	@PathParam("reportId")
	protected String reportId;

	/**
	 * Resolves the project belonging to the given project path and returns an
	 * {@link IStorageInfo} pointing to this project.
	 */
	protected IStorageInfo resolveProjectAndReturnLocalStorageInfo(
			ProjectBranchPath projectBranchPath) throws StorageException {
		// Checks project view permission as a side effect of resolving the project.
		ProjectInfo projectInfo = resolveProject(projectBranchPath);
		return getLocalStorageInfo(projectInfo);
	}

	/**
	 * Resolves the project from the given path and checks permissions.
	 */
	protected ProjectInfo resolveProject(ProjectBranchPath projectBranchPath) throws StorageException {
		// The lookup uses the public ID, while permissions are checked on the primary public ID of
		// the resolved project, so an alias ID is checked against the canonical project.
		PublicProjectId projectId = projectBranchPath.getProjectId();
		ProjectInfo resolvedProject = getIndexLayer().resolveProject(projectId);
		if (resolvedProject == null) {
			// An unknown project is reported as a client error rather than a not-found error.
			throw new BadRequestException("Project " + projectId + " does not exist.");
		}

		getPermissions().checkProjectPermission(resolvedProject.getPrimaryPublicId(), EProjectPermission.VIEW);
		return resolvedProject;
	}

	/**
	 * Calculates the render data of the slide's comments for its project, branch and path between the report's
	 * baseline and end. A missing comment list gives an empty list.
	 */
	protected List<SlideCommentRenderData> calculateCommentRenderData(@Nullable List<ISlideComment> comments,
			ProjectBranchPath projectBranchPath, QualityArtifactProfile reportProfile, IStorageInfo storageInfo)
			throws StorageException {
		List<SlideCommentRenderData> renderData = new ArrayList<>();
		if (comments == null || comments.isEmpty()) {
			return renderData;
		}
		String branch = ReportUtils.determineBranch(storageInfo, projectBranchPath);
		CommitDescriptor start = new CommitDescriptor(branch, reportProfile.getBaselineWithType().getTimestamp());
		CommitDescriptor end = new CommitDescriptor(branch, reportProfile.getEndWithType().getTimestamp());
		for (ISlideComment comment : comments) {
			renderData.add(comment.calculateRenderData(getIndexLayer(), projectBranchPath, start, end));
		}
		return renderData;
	}

	protected IStorageInfo getLocalStorageInfo(ProjectInfo projectInfo) throws StorageException {
		// The project storage is selected by internal ID, not by the public ID from the request.
		return ReportUtils.createLocalStorageInfo(projectInfo,
				getProjectStorageSystem(projectInfo.getInternalId()), getGlobalStorageSystem());
	}
}
