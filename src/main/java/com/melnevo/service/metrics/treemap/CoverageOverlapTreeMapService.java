/*
 * Serves a treemap that compares coverage from two partition selections for the same code area.
 * Two test gap requests share the time interval and uniform path and differ only in their
 * partitions. Each is fetched and assessed with execution-only assessment. Each assessed result
 * becomes a predicate over the locations of its EXECUTED methods. The methods of the first result
 * form the tree leaves, and each leaf is tagged by testing both predicates. The tree then gets its
 * areas recalculated, ABAP BW scaling and value aggregation, in that order, before it is wrapped
 * for serialization.
 */
package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.treemap.CoverageOverlapMethodTreeMapNode;
import com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/coverage/overlap-treemap")
public class CoverageOverlapTreeMapService extends ApiBase {

	/**
	 * Builds both requests, runs them one after the other, and hands the first result's methods
	 * plus both executed-method predicates to the treemap construction.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(
			summary = "Get coverage overlay treemap",
			description = "Retrieves a coverage overlay treemap. For each method in the project, the treemap shows " +
					"whether a method is covered by the partitions in set 1, set 2 or both.",
			tags = {
					"Test Coverage"
			},
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Could not find actual commit for given branch at given timestamp." )
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CoverageOverlapTreeMapWrapper getCoverageOverlapTreeMap(
			@QueryParam("uniform-path") UniformPath uniformPath,
			@QueryParam("partitions1") List<String> partitions1,
			@QueryParam("all-partitions1") boolean allPartitions1,
			@QueryParam("partitions2") List<String> partitions2,
			@QueryParam("all-partitions2") boolean allPartitions2,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters
	) throws StorageException, RepositoryException, BranchPointNotFoundException {
		// Request for the first partition set; partitions1 and allPartitions1 select which
		// coverage counts as set one.
		ITgaRequest request1 = ITgaRequest.createRequest(
				new TgaCoverageSourceQueryParameters(Set.of(), partitions1, allPartitions1),
				timeIntervalBasedParameters,
				new TgaRequestQueryOptions(false, null,
						false, uniformPath, null),
				null,
				ETgaAssessmentType.EXECUTION_ONLY,
				getIndexLayer(),
				serviceInfo.getPrimaryPublicId(),
				getUser()
		);
		// Identical to the first request apart from partitions2 and allPartitions2, so any
		// difference in the outcome comes only from the partition selection.
		ITgaRequest request2 = ITgaRequest.createRequest(
				new TgaCoverageSourceQueryParameters(Set.of(), partitions2, allPartitions2),
				timeIntervalBasedParameters,
				new TgaRequestQueryOptions(false, null,
						false, uniformPath, null),
				null,
				ETgaAssessmentType.EXECUTION_ONLY,
				getIndexLayer(),
				serviceInfo.getPrimaryPublicId(),
				getUser()
		);
		AssessedTgaData assessedData1 = request1.fetchAndAssessData();
		AssessedTgaData assessedData2 = request2.fetchAndAssessData();
		// Only methods present in the first assessed data become leaves; the second data set is
		// consulted only through its lookup predicate.
		return createCoverageOverlapTreeMap(assessedData1.getMethods(), uniformPath,
				buildIsExecutedLookup(assessedData1),
				buildIsExecutedLookup(assessedData2)
		);
	}

	/**
	 * Turns assessed data into a membership test: a location passes only if its method was
	 * assessed as EXECUTED. For example, with A EXECUTED and B in another state, the predicate is
	 * true for A's location and false for B's.
	 */
	private static Predicate<MethodLocation> buildIsExecutedLookup(AssessedTgaData assessedTestGapData) {
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData.getMethods();
		Set<MethodLocation> executedMethods = methods.stream()
				.filter(assessedMethodData -> assessedMethodData.getTestGapState() == ETestGapState.EXECUTED)
				.map(AssessedTgaData.AssessedMethodData::getLocation).collect(Collectors.toSet());
		// The predicate captures the collected set, so each lookup is a hash-set contains that
		// relies on MethodLocation equality.
		return executedMethods::contains;
	}

	/**
	 * Builds the overlap tree and runs the post-processing steps in a fixed order: area aggregates
	 * first, then scaling, then value aggregation.
	 */
	private static CoverageOverlapTreeMapWrapper createCoverageOverlapTreeMap(
			List<AssessedTgaData.AssessedMethodData> methods, UniformPath rootUniformPath,
			Predicate<MethodLocation> lookup1, Predicate<MethodLocation> lookup2
	) {
		CoverageOverlapMethodTreeMapNode rootNode = buildTreeMapNodes(methods, rootUniformPath,
				lookup1, lookup2
		);

		//We use the shared TreeMap creation logic for the scaling of ABAP BW methods here.
		// There are no counters involved & set to zero in the nodes.
		rootNode.recalculateAreaAggregates();
		// Scaling runs after the area aggregates are recalculated, so it works on current areas.
		AbapTreemapUtils.scaleAbapBwNodes(rootNode);
		// Aggregation runs after scaling, so the aggregated values are computed from the already
		// scaled nodes.
		rootNode.aggregateValues();

		return new CoverageOverlapTreeMapWrapper(rootNode);
	}

	/**
	 * Creates the internal node structure required to create a coverage overlap treemap.
	 */
	private static CoverageOverlapMethodTreeMapNode buildTreeMapNodes(List<AssessedTgaData.AssessedMethodData> methods,
			UniformPath rootUniformPath,
			Predicate<MethodLocation> lookup1,
			Predicate<MethodLocation> lookup2) {
		CoverageOverlapMethodTreeMapNode root = new CoverageOverlapMethodTreeMapNode();
		// Sorting by location makes the order of file nodes and method leaves independent of the
		// order the assessment returned them in.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				Comparator.comparing(AssessedTgaData.AssessedMethodData::getLocation)
		);
		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			// Finds or creates the node for the method's file path, so methods of the same file
			// end up as siblings under one node.
			CoverageOverlapMethodTreeMapNode fileNode =
					CoverageOverlapMethodTreeMapNode.findOrCreateNode(root,
							method.getLocation().getUniformPath()
					);

			// One leaf per method, carrying its path, region, line region, name and overlap state.
			fileNode.addChild(new CoverageOverlapMethodTreeMapNode(
					method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
					method.getLocation().getRegion(),
					method.getLineBasedRegion(),
					method.getMethodName(),
					getCoveredInPartitions(method, lookup1, lookup2)
			));
		}
		// The tree is built from every method, and then the node at the requested root path is
		// picked out with the same find-or-create lookup.
		return CoverageOverlapMethodTreeMapNode.findOrCreateNode(root, rootUniformPath);
	}

	/**
	 * Maps the two lookups to a state. For example, executed only in set two gives containedIn1
	 * false and containedIn2 true, which skips the first two branches and yields SET_TWO.
	 */
	private static CoverageOverlapMethodTreeMapNode.EOverlapState getCoveredInPartitions(
			AssessedTgaData.AssessedMethodData method, Predicate<MethodLocation> lookup1,
			Predicate<MethodLocation> lookup2
	) {
		boolean containedIn1 = lookup1.test(method.getLocation());
		boolean containedIn2 = lookup2.test(method.getLocation());
		// Both must be checked before either single case, otherwise a method covered by both sets
		// would be reported as SET_ONE.
		if (containedIn1 && containedIn2) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.BOTH;
		} else if (containedIn1) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.SET_ONE;
		} else if (containedIn2) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.SET_TWO;
		}
		return CoverageOverlapMethodTreeMapNode.EOverlapState.NONE;
	}

	/**
	 * Serialization wrapper; Jackson writes the treemap field, while the getter exposes it only as
	 * the base node type.
	 */
	public static class CoverageOverlapTreeMapWrapper {

		/** The content of the treemap. */
		@JsonProperty
		private final CoverageOverlapMethodTreeMapNode treemap;

		/** Constructor. */
		@JsonCreator
		public CoverageOverlapTreeMapWrapper(@JsonProperty CoverageOverlapMethodTreeMapNode treemap) {
			this.treemap = treemap;
		}

		public MethodTreeMapNodeBase getTreemap() {
			return treemap;
		}

	}

}
