/*
 * Serves line coverage for one code element at a commit through a current endpoint and a legacy
 * endpoint. The legacy endpoint only turns its raw partition list into query parameters and
 * delegates to the current one. The current endpoint first rules out paths that cannot carry
 * coverage and paths excluded as test code, answering each with an empty LineCoverageInfo. It then
 * picks the coverage partitions and hands off to loadCoverage. loadCoverage merges stored coverage
 * across those partitions and corrects it with adjustment data from the token element line index,
 * read at the same history option.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testgap.query.LineCoverageSourceQueryParameters;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Services for providing coverage data.
 */
@Path("api/projects/{project}/test-coverage")
public class TestCoverageService extends CoverageServiceBase {

	/**
	 * Query parameter name shared by both endpoints, so the method-accurate coverage flag is read
	 * the same way on each.
	 */
	private static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/**
	 * Shared OpenAPI description, so the current and legacy endpoints document the same behaviour.
	 */
	private static final String TEST_COVERAGE_DESCRIPTION = "Returns the line coverage data for an element." +
			" The coverage is empty for test code if the analysis profile option " +
			"\"Exclude Test Code\" is on.";


	/** Returns the line coverage data for the given element. */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = TEST_COVERAGE_DESCRIPTION, tags = {
			"Test Coverage" }, responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available."))
	public LineCoverageInfo getTestCoverage(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@BeanParam LineCoverageSourceQueryParameters coverageSourceParameters,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME) @Parameter(description = "If true, the coverage will include method-accurate coverage.") @DefaultValue("false") boolean includeMethodAccurateCoverage,
			@QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId
	) throws StorageException, CommitResolutionException {

		// Paths that can never carry coverage get an empty result before the commit is resolved or
		// storage is touched.
		if (!canHaveCoverage(uniformPath)) {
			return new LineCoverageInfo(false);
		}
		// The exact history option is resolved once and reused for the test-code check and for
		// loading, so both read the same state.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		if (isExcludedAsTestCode(getProjectStorageSystem(), historyAccessOption, uniformPath)) {
			return new LineCoverageInfo(false);
		}

		// Partition choice is delegated with the merge request id, the commit and the query
		// parameters; the legacy endpoint passes null for the merge request.
		List<String> relevantPartitions = getRelevantCoveragePartitions(mergeRequestId, commit,
				coverageSourceParameters);
		return loadCoverage(uniformPath, relevantPartitions, historyAccessOption, includeMethodAccurateCoverage);
	}

	/**
	 * Returns test coverage using the legacy (deprecated) partitions query parameter. Use
	 * {@link #getTestCoverage(UniformPath, LineCoverageSourceQueryParameters, UnresolvedCommitDescriptor, boolean, MergeRequestIdentifier)}
	 * with {@link LineCoverageSourceQueryParameters} instead.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = TEST_COVERAGE_DESCRIPTION, tags = {
			"Test Coverage" }, responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available."))
	public LineCoverageInfo getLegacyTestCoverage(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to" +
					" consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME) @Parameter(description = "If true, the coverage will include method-accurate coverage.") @DefaultValue("false") boolean includeMethodAccurateCoverage
	) throws StorageException, CommitResolutionException {
		// The second argument is true exactly when the list is empty, matching the documented rule
		// that omitting the parameter takes every partition.
		LineCoverageSourceQueryParameters coverageSourceParameters = new LineCoverageSourceQueryParameters(partitions,
				partitions.isEmpty());
		// Null stands for no merge request, so partition selection rests on the commit and the
		// parameters built above.
		return getTestCoverage(uniformPath, coverageSourceParameters, commit, includeMethodAccurateCoverage, null);
	}

	private LineCoverageInfo loadCoverage(UniformPath uniformPath, List<String> partitions,
										  HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCoverage) throws StorageException {
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, partitions, historyAccessOption,
				includeMethodAccurateCoverage);

		// Recorded before the placeholder replaces a null result, so the adjuster can tell real
		// coverage from the placeholder.
		boolean lineCoverageInfoPresent = (result != null);
		if (!lineCoverageInfoPresent) {
			// Placeholder object handed to the adjuster when no stored coverage exists for the
			// path.
			result = new LineCoverageInfo(-1L, -1L, false);
		}

		Optional<CoverageAdjustmentData> coverageAdjustmentData = getProjectStorageSystem()
				.openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption)
				.getCoverageAdjustmentData(uniformPath.toString());
		// Without adjustment data for the path the method returns null even if coverage was
		// loaded; a JAX-RS resource method returning null is answered with 204, the response
		// documented for an unavailable path.
		if (coverageAdjustmentData.isEmpty()) {
			return null;
		}

		// The result is passed in and then returned as is, so the correction acts on that object,
		// and the flag says whether it started from stored data.
		CoverageAdjuster.correctLineCoverage(uniformPath.toString(), coverageAdjustmentData.get(), result,
				lineCoverageInfoPresent);

		return result;
	}
}
