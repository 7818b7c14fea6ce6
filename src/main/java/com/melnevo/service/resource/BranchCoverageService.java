/*
 * Serves branch coverage for one code element at a commit, split into covered and uncovered
 * branches. getBranchCoverage returns an empty result for paths that cannot have coverage or are
 * excluded as test code; otherwise it picks the relevant coverage partitions and hands off to
 * loadCoverage. loadCoverage merges line coverage from those partitions and derives the branches
 * from the element's token content. For some C++ files it narrows the branches using the line
 * coverage. It then asks a converter built from both whether each branch is covered. Both lists
 * are sorted by a fixed comparator, so their order does not depend on extraction order.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testcoverage.BranchCoverageToCoverableLinesAdjuster;
import com.melnevo.index.testcoverage.CoverableBranchAnalyzer;
import com.melnevo.index.testcoverage.LineCoverageToBranchCoverageConverter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
@Path("api/projects/{project}/branch-coverage")
public class BranchCoverageService extends CoverageServiceBase {

	/**
	 * Returns the branch coverage of an element.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get branch coverage", description = "Returns the branch coverage data for an element. The coverage is empty for test code if the analysis profile option \"Exclude Test Code\" is on.", responses = {
			@ApiResponse(responseCode = "204", description = "No branch coverage is available for the given uniformPath.")}, tags = {
			"Test Coverage", "Debugging"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchCoverageInfo getBranchCoverage(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@BeanParam TgaCoverageSourceQueryParameters tgaParameters, @QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit
	) throws SolmeRioException, CommitResolutionException {
		// Paths that cannot carry coverage get an empty result, meaning two empty lists, rather
		// than an error.
		if (!canHaveCoverage(uniformPath)) {
			return new BranchCoverageInfo();
		}
		// This one history option is reused for the test-code check and for every index read in
		// loadCoverage, so all of them see the same commit.
		HistoryAccessOption historyOption = determineHistoryOptionExact(commit);
		if (isExcludedAsTestCode(getProjectStorageSystem(), historyOption, uniformPath)) {
			return new BranchCoverageInfo();
		}

		// Partitions are chosen from the requested commit and the test-gap query parameters.
		List<String> relevantCoveragePartitions = getRelevantCoveragePartitions(null, commit, tgaParameters);
		return loadCoverage(uniformPath, relevantCoveragePartitions, historyOption);
	}

	private BranchCoverageInfo loadCoverage(
			UniformPath uniformPath, List<String> coveragePartitions, HistoryAccessOption historyOption
	) throws SolmeRioException {
		LineCoverageInfo lineCoverageInfo =
				loadAndMergeCoverageData(uniformPath, coveragePartitions, historyOption, false);
		// When nothing was merged, a LineCoverageInfo built from -1, -1 and false is used instead.
		// This keeps the filter and converter below receiving a non-null object.
		if (lineCoverageInfo == null) {
			lineCoverageInfo = new LineCoverageInfo(-1, -1, false);
		}

		TokenElementInfo tokenElement = TokenElementIndex.open(getProjectStorageSystem(), historyOption)
				.getTokenElement(uniformPath.toString());
		// An element missing from the token index yields null, unlike the empty results of the
		// early exits. JAX-RS answers a null return with 204 No Content, matching the documented
		// response.
		if (tokenElement == null) {
			return null;
		}
		List<CodeBranch> codeBranches = CoverableBranchAnalyzer.extractBranchInfo(tokenElement)
				.getCodeBranches();

		// For files matched by this C++ check, branches are filtered against the line coverage
		// first. Both output lists then contain only the kept branches.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath.toString())) {
			codeBranches =
					BranchCoverageToCoverableLinesAdjuster.filterCoverableBranches(codeBranches, lineCoverageInfo);
		}

		LineCoverageToBranchCoverageConverter converter =
				new LineCoverageToBranchCoverageConverter(lineCoverageInfo, codeBranches);
		BranchCoverageInfo coverageInfo = new BranchCoverageInfo();
		// Each branch lands in exactly one of the two lists, decided by the converter.
		for (CodeBranch codeBranch : codeBranches) {
			CodeBranchInfo branchDTO = new CodeBranchInfo(codeBranch);
			if (converter.isBranchCovered(codeBranch)) {
				coverageInfo.coveredBranches.add(branchDTO);
			} else {
				coverageInfo.uncoveredBranches.add(branchDTO);
			}
		}

		// Sorting makes the order of each list independent of the order in which branches were
		// extracted.
		coverageInfo.coveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		coverageInfo.uncoveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		return coverageInfo;
	}

	/**
	 * Info about the branch coverage
	 */
	public static class BranchCoverageInfo {

		@JsonProperty
		private final List<CodeBranchInfo> coveredBranches = new ArrayList<>();

		@JsonProperty
		private final List<CodeBranchInfo> uncoveredBranches = new ArrayList<>();

	}

	/**
	 * Info about a code branch
	 */
	public static class CodeBranchInfo {

		/**
		 * Sorts code branches by line number (and branch name for amending items that start/end in the same line,
		 * unnamed branches first).
		 */
		private static final Comparator<CodeBranchInfo> STABLE_COMPARATOR =
				Comparator.<CodeBranchInfo>comparingInt(codeBranchInfo -> codeBranchInfo.startLine)
						.thenComparingInt(codeBranchInfo -> codeBranchInfo.endLine)
						.thenComparing(codeBranch -> codeBranch.decision,
								Comparator.nullsFirst(Comparator.naturalOrder()));

		/** The line at which the branch's scope starts */
		@JsonProperty
		private final int startLine;

		/** The line at which the branch's scope ends */
		@JsonProperty
		private final int endLine;

		/** The branch's name or null if no name could be determined */
		@JsonProperty
		private final @Nullable String decision;

		/**
		 * Copies start line, end line and decision from the engine's branch object for
		 * serialization.
		 */
		private CodeBranchInfo(CodeBranch codeBranch) {
			startLine = codeBranch.getStartLine();
			endLine = codeBranch.getEndLine();
			decision = codeBranch.getDecision();
		}

		/**
		 * Lets Jackson rebuild an instance from its three JSON properties.
		 */
		@JsonCreator
		private CodeBranchInfo(
				@JsonProperty int startLine, @JsonProperty int endLine, @JsonProperty String decision
		) {
			this.startLine = startLine;
			this.endLine = endLine;
			this.decision = decision;
		}
	}
}
