/*
 * Serves a GET endpoint that, for a project, finds the changed methods that are still untested and
 * the impacted tests expected to cover each of them if rerun. It runs a test-gap request built
 * from the query parameters and keeps the methods in the UNTESTED_CHANGE state. It then turns
 * their locations into method ids through one index and looks up the covering tests through a
 * second index. Both indexes are read at the request's index access commit, and the result pairs
 * each method location with its tests by list position.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/overlay-tests")
public class ImpactedTestCoverageOverlayService extends CrossAnnotationServiceBase {

	/**
	 * The two lists are parallel: the test set at position i belongs to the method location at
	 * position i, and an entry may be null when no tests were found for that method.
	 */
	public static class TestCoverageOverlayData {
		@JsonProperty
		private final List<MethodLocation> methodLocations;
		@JsonProperty
		private final List<PartitionedTestSet> testsCoveringMethods;

		@JsonCreator
		private TestCoverageOverlayData(@JsonProperty List<MethodLocation> methodLocations,
										@JsonProperty List<PartitionedTestSet> testsCoveringMethods) {
			this.methodLocations = methodLocations;
			this.testsCoveringMethods = testsCoveringMethods;
		}
	}

	@GET
	@Operation(summary = "Get test coverage overlay", description = "Retrieves the methods that are expected to be covered by the impacted tests if they are rerun.", tags = {
			"Test Intelligence"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestCoverageOverlayData getTestCoverageOverlay(
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
		@BeanParam IssueTgaParameters issueTgaParameters,
		@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
		@BeanParam TgaRequestQueryOptions tgaRequestParameters,
		@BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions
	) throws StorageException, RepositoryException {
        // When specific partitions are requested but that list is empty, no test can match, so
        // empty lists are returned without running the test-gap request.
        if (!partitionsQueryParams.isAllPartitions() && partitionsQueryParams.getPartitions().isEmpty()) {
            return new TestCoverageOverlayData(Collections.emptyList(), Collections.emptyList());
        }
        var coverageParameters = partitionsQueryParams.toCoverageSourceQueryParameters(CollectionUtils.emptySet());
        ITgaRequest request = createTgaRequest(coverageParameters,
                timeIntervalBasedParameters, tgaRequestParameters, issueTgaParameters,
                assessmentQueryOptions);

        AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// Reading both indexes at the commit the request used keeps the method ids and the
		// coverage consistent with the assessed test-gap data.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(request.getIndexAccessCommit());
		List<MethodLocation> untestedChangedMethodLocations = CollectionUtils.filterAndMap(
				assessedTestGapData.getMethods(),
				method -> method.getTestGapState() == ETestGapState.UNTESTED_CHANGE,
				AssessedTgaData.AssessedMethodData::getLocation);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// The id list follows the location list position by position and can hold nulls for
		// locations without an id, which is why only non-null ids are passed to the mapping below.
		List<MethodId> untestedChangedMethodIds =
				ImpactedTestUtils.computeMethodIds(methodIdIndex, untestedChangedMethodLocations);
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		Map<MethodId, PartitionedTestSet> testsToMethodsMapping =
        		ImpactedTestUtils.computeMethodToTestsMapping(testsToMethodsMapIndex, partitionsQueryParams, CollectionUtils.filter(untestedChangedMethodIds, Objects::nonNull));
		// Mapping over the unfiltered id list keeps one entry per location, and ids with no entry
		// in the mapping yield null, so the result stays aligned with
		// untestedChangedMethodLocations.
		List<PartitionedTestSet> testsCoveringChangedMethods =
				CollectionUtils.map(untestedChangedMethodIds, testsToMethodsMapping::get);
		return new TestCoverageOverlayData(untestedChangedMethodLocations, testsCoveringChangedMethods);
	}

}
