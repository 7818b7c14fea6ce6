/*
 * Serves test gap treemap slides through four endpoints: an empty slide, a full result, a result
 * without the treemap, and a re-layout of a treemap sent by the client. For a full result, the
 * display mode becomes two flags and the cross-annotation projects are cut down to those the user
 * may read. A test gap path request is then built from the report's baseline and end timestamps.
 * The treemap comes from TgaTreeMapService, is laid out into a fixed rectangle and is wrapped with
 * its counters and the baseline. Comment render data is computed separately from the same project
 * storage.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;
import com.melnevo.index.quality_report.slides.TestGapSlidePartitionSelector;
import com.melnevo.index.quality_report.slides.TestGapTreemapSlide;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TgaTreeMapService;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Service class handling requests related to rendering test gap treemaps in slide format. */
@Path("api/reports/{reportId}/slides/test-gap-treemap-slide")
public class TestGapTreemapSlideService extends SlideServiceBase {
	/** Returns an empty test gap treemap slide. */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Returns a test gap treemap slide", tags = { "Slides", "Reporting" })
	public TestGapTreemapSlide getTestGapTreemapSlide() {
		// Needs no permission; the slide comes back with its defaults and no treemap data.
		return new TestGapTreemapSlide();
	}

	/**
	 * Returns a {@link TestGapTreemapSlide.TestGapTreemapSlideResult} based on the parameters of the request.
	 */
	@POST
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	@Operation(summary = "Returns a TestGapTreemapSlideResult based on the parameters of the request", tags = {
			"Slides",
			"Reporting" })
	public TestGapTreemapSlide.TestGapTreemapSlideResult createTestGapTreemapSlideResult(
			SlideRenderRequestContent<TestGapTreemapSlide.TestGapTreemapSlideParameters> requestContent)
			throws StorageException {
		TestGapTreemapSlide.TestGapTreemapSlideParameters parameters = requestContent.getParameters();
		// Java evaluates arguments from left to right, so the treemap is loaded first. If it
		// throws a StorageException, no comment data is computed. The project storage is resolved
		// again here for the comments, apart from the lookup inside loadTreemapData.
		return new TestGapTreemapSlide.TestGapTreemapSlideResult(loadTreemapData(requestContent),
				calculateCommentRenderData(parameters.getComments(), parameters.getProjectBranchPath(),
						requestContent.getReportProfile(),
						resolveProjectAndReturnLocalStorageInfo(parameters.getProjectBranchPath())));
	}

	/** Returns only the static data of a {@link TestGapTreemapSlide.TestGapTreemapSlideResult} */
	@POST
	@Path("no-graphic")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	@Operation(summary = "Returns a TestGapTreemapSlideResult with only non-treemap fields set", tags = { "Slides",
			"Reporting" })
	public TestGapTreemapSlide.TestGapTreemapSlideResult createNonTreemapTestGapTreemapSlideResult(
			SlideRenderRequestContent<TestGapTreemapSlide.TestGapTreemapSlideParameters> renderRequest) {
		// The treemap stays unset and the comments get no calculated badge data, so no storage
		// access is needed and no StorageException can occur.
		List<ISlideComment> comments = renderRequest.getParameters().getComments();
		// Null comments become an empty list. Each comment is paired with null render data, so the
		// client gets the comment text without any values computed from storage.
		return new TestGapTreemapSlide.TestGapTreemapSlideResult(null, comments == null ? List.of()
				: CollectionUtils.map(comments, comment -> new SlideCommentRenderData(comment, null)));
	}

	/**
	 * Builds the treemap from the slide parameters and the report profile and lays it out for the
	 * slide's fixed size.
	 */
	private TestGapTreemapSlide.TreemapWrapper loadTreemapData(
			SlideRenderRequestContent<TestGapTreemapSlide.TestGapTreemapSlideParameters> renderRequest)
			throws StorageException {
		ProjectBranchPath projectBranchPath = renderRequest.getParameters().getProjectBranchPath();
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(projectBranchPath);
		boolean executionOnly = false;
		boolean hideUnchangedMethods = false;
		// HIDE_UNCHANGED_METHODS and SHOW_EXECUTION each set one flag, so the flags are never both
		// true. Any other mode, null included, leaves both false, which gives a TEST_GAP
		// assessment over all methods.
		TestGapTreemapSlide.ETreemapDisplayMode setMode = renderRequest.getParameters().getTreemapDisplayMode();
		if (setMode == TestGapTreemapSlide.ETreemapDisplayMode.HIDE_UNCHANGED_METHODS) {
			hideUnchangedMethods = true;
		} else if (setMode == TestGapTreemapSlide.ETreemapDisplayMode.SHOW_EXECUTION) {
			executionOnly = true;
		}

		/* Consider only cross annotation projects that are actually allowed */
		List<PublicProjectId> crossAnnotationProjects = getAllowedCrossAnnotationProjects(renderRequest);

		TestGapSlidePartitionSelector slidePartitionSelector = renderRequest.getParameters().getPartitionSelector();
		List<String> coverageSources = slidePartitionSelector.coverageSources();
		boolean useAllPartitions = slidePartitionSelector.allPartitionsSelected();
		// The set drops duplicate cross-annotation projects; the coverage sources and the
		// all-partitions flag are passed on as the selector gives them.
		TgaCoverageSourceQueryParameters params = new TgaCoverageSourceQueryParameters(
				new HashSet<>(crossAnnotationProjects), coverageSources, useAllPartitions);

		// The baseline goes into the request as a plain timestamp, while the end becomes a commit
		// on the branch. The same baseline value is later stored in the returned wrapper.
		long baseline = renderRequest.getReportProfile().getBaselineWithType().getTimestamp();
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, projectBranchPath);
		CommitDescriptor endCommit = new CommitDescriptor(branch,
				renderRequest.getReportProfile().getEndWithType().getTimestamp());
		// SHOW_EXECUTION is the only mode that switches the assessment to EXECUTION_ONLY; hiding
		// unchanged methods is passed to the treemap service instead.
		TgaPathRequest tgaRequest = new TgaPathRequest(
				projectBranchPath.getPath(),
				baseline,
				endCommit,
				params,
				executionOnly ? ETgaAssessmentType.EXECUTION_ONLY : ETgaAssessmentType.TEST_GAP,
				projectBranchPath.getProjectId(),
				getIndexLayer());

		// The path is given twice, inside the request and as a separate argument, together with
		// the flag for hiding unchanged methods.
		TestGapTreeMapWrapper treemapWrapper = TgaTreeMapService
				.getTestGapTreemapWrapperFromTreemapRequest(tgaRequest,
						hideUnchangedMethods, projectBranchPath.getPath());
		// The layout fills a fixed 1150 by 500 rectangle. The adjust-size endpoint can lay a
		// treemap out again for other slide dimensions.
		new MixedTreeMapAlgorithm().layout(treemapWrapper.getTreemap(), new Rectangle(1150, 500));
		// This walks every node depth-first but does nothing else to them. Every child must be a
		// TgaMethodTreeMapNode, or the cast fails.
		setNodeOffsets(treemapWrapper.getTreemap());

		// Only the treemap, state counter, ratio, used partitions, used cross-annotation projects
		// and baseline reach the slide result.
		return new TestGapTreemapSlide.TreemapWrapper(treemapWrapper.getTreemap(), treemapWrapper.getStateCounter(),
				treemapWrapper.getRatio(), treemapWrapper.getUsedPartitions(),
				treemapWrapper.getUsedCrossAnnotationProjects(), baseline);
	}

	/**
	 * Keeps the selector's order and drops every project for which mayReadProject is false, so the
	 * result may be empty even when projects were requested.
	 */
	private List<PublicProjectId> getAllowedCrossAnnotationProjects(
			SlideRenderRequestContent<TestGapTreemapSlide.TestGapTreemapSlideParameters> renderRequest)
			throws StorageException {
		List<PublicProjectId> crossAnnotationProjects = new ArrayList<>();
		for (PublicProjectId project : renderRequest.getParameters().getPartitionSelector()
				.crossAnnotationProjects()) {
			if (getPermissions().mayReadProject(project)) {
				crossAnnotationProjects.add(project);
			}
		}
		return crossAnnotationProjects;
	}

	/**
	 * Recursively traverses all children of the given node.
	 */
	private static void setNodeOffsets(TgaMethodTreeMapNode node) {
		// The recursion goes as deep as the tree, with one call per node.
		for (ITreeMapNode<Void> childNode : node.getChildren()) {
			setNodeOffsets((TgaMethodTreeMapNode) childNode);
		}
	}

	/**
	 * Lays out the treemap sent in the body, in place, for the dimensions given as query
	 * parameters, and returns that same object. No storage is read, and the treemap keeps the same
	 * nodes.
	 */
	@POST
	@Path("adjust-size")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	@Operation(summary = "Returns the provided treemap with its size adjusted based on the slide's dimensions", tags = {
			"Slides", "Reporting" })
	public MethodBasedTreeMapNode adjustTreeMapSize(
			@BeanParam TreemapDimensionQueryOptions slideDimensionParameters,
			@RequestBody(required = true) MethodBasedTreeMapNode treemap) {
		MixedTreeMapAlgorithm mixedTreeMapAlgorithm = new MixedTreeMapAlgorithm();
		mixedTreeMapAlgorithm.layout(treemap, slideDimensionParameters.getDimension());
		return treemap;
	}
}
