/*
 * Serves the test gap treemap for a project. The request flow checks cross-annotation permissions,
 * builds a test gap request from the bean parameters, and then fetches and assesses its data. It
 * optionally drops unchanged methods and arranges the remaining methods into a tree under the
 * requested root, or under the code root if none is given. The same filtered method list also
 * feeds the per-state counts and the ratio, so the tree and the statistics describe the same
 * methods. The static helpers are public, so other callers can build the wrapper or the bare tree
 * from their own requests.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/test-gaps/treemap")
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/** Name for the query parameter to toggle if all methods should be included or only those that have a change */
	public static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";

	/** Parameter doc */
	public static final String EXCLUDE_UNCHANGED_METHODS_DOC = "Parameter determining if only" +
			" changed methods should be" +
			" returned";

	/**
	 * The cache entry also depends on the last issue update, because issue parameters can change
	 * which methods the request covers.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class })
	@Operation(
			summary = "Get test gap treemap",
			description = "Retrieves the test get treemap. For each method in the project, " +
					"the treemap shows whether it was tested after its last change within " +
					"the reference time frame.",
			tags = {
					"Test Gap Analysis"
			},
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Could not find actual commit for given branch at given timestamp." ),
					@ApiResponse(
							responseCode = "400",
							description = "Attempt to use timespan to retrieve execution treemap of a single test run. " +
									"Baseline timestamp and end timestamp have to be equal." ),
					@ApiResponse(
							responseCode = "404",
							description = "Found no commits to be merged." ),
					@ApiResponse(
							responseCode = "400",
							description = "Could not determine common merge base." ),
					@ApiResponse(
							responseCode = "404",
							description = "Found no issue for the provided id." ),
					@ApiResponse(
							responseCode = "409",
							description = "Found multiple issues for the provided id." )
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper getTestGapTreeMap(
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions,
			@Parameter(description = EXCLUDE_UNCHANGED_METHODS_DOC)
			@QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)
			boolean excludeUnchangedMethods
	) throws StorageException, RepositoryException {
		// Permissions are checked before the request is built, so no data is fetched for a caller
		// who is refused.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
				tgaRequestParameters, issueTgaParameters, assessmentQueryOptions
		);

		// When no uniform path is given, the tree is rooted at the code root.
		return getTestGapTreemapWrapperFromTreemapRequest(request, excludeUnchangedMethods,
				tgaRequestParameters.getUniformPath().orElseGet(UniformPath::codeRoot)
		);
	}

	/** Returns the treemap wrapper for the given test gap request. */
	public static TestGapTreeMapWrapper getTestGapTreemapWrapperFromTreemapRequest(ITgaRequest request,
			boolean excludeUnchangedMethods, UniformPath rootUniformPath)
			throws StorageException {
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// The exclude flag is passed to the gray-state filter, and the resulting list is used for
		// the tree, the counts and the ratio alike.
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData.filterByGrayState(excludeUnchangedMethods);
		TgaMethodTreeMapNode treemap = createTreeMap(methods, rootUniformPath);

		// Counts how many of the filtered methods fall into each test gap state.
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// The ratio depends on the assessment type as well as on the counts, so the same counts
		// can yield different ratios under different assessment types.
		double ratio = TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), stateCounter);

		// Combines the tree and statistics with the request's commit, baseline, partitions,
		// cross-annotation projects and assessment type, so the client can see what the treemap
		// was computed against.
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio, request.getIndexAccessCommit(),
				request.getBaselineTimestamp(), request.getPartitions(), request.getCrossAnnotationProjects(),
				request.getTgaAssessmentType()
		);
	}

	/**
	 * Creates a test gap treemap out of the given {@code methods}, starting at the given {@code
	 * rootUniformPath}.
	 */
	public static TgaMethodTreeMapNode createTreeMap(List<AssessedTgaData.AssessedMethodData> methods,
			UniformPath rootUniformPath) {
		TgaMethodTreeMapNode rootNode = buildTreeMapNodes(methods, rootUniformPath);

		// We use the shared TreeMap creation logic for the scaling of ABAP BW methods here.
		// There are no counters involved & set to zero in the nodes.
		rootNode.recalculateAreaAggregates();
		// Scaling relies on the area aggregates recalculated just before it, so these two calls
		// must stay in this order.
		AbapTreemapUtils.scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/** Creates the internal node structure required for a test gap treemap. */
	private static TgaMethodTreeMapNode buildTreeMapNodes(List<AssessedTgaData.AssessedMethodData> methods,
			UniformPath rootUniformPath) {
		TgaMethodTreeMapNode root = new TgaMethodTreeMapNode();
		// Sorting by location gives a stable order for file nodes and leaves whatever order the
		// assessment used.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				Comparator.comparing(AssessedTgaData.AssessedMethodData::getLocation));
		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			// File nodes are keyed by the string form of the method's path, so all methods of one
			// file share one node.
			TgaMethodTreeMapNode fileNode = TgaMethodTreeMapNode.findOrCreateNode(root,
					method.getLocation().getUniformPath().toStringAsMigrationFrontier()
			);

			// Each leaf keeps the whole method data together with its assessed test gap state.
			fileNode.addChild(new TgaMethodTreeMapNode(method, method.getTestGapState()));
		}

		// The tree holds every method, and this returns only the node at the requested root.
		return TgaMethodTreeMapNode.findOrCreateNode(root, rootUniformPath.toString());
	}
}
