/*
 * Serves the tests whose testwise coverage includes a single method, grouped by test partition;
 * the method is given by a file path and its start and end character offsets.
 * getTestsExecutingMethod turns the optional commit into an exact history option and moves its
 * timestamp 100 ms later on the same branch. It then passes a MethodLocation to
 * getAllCoveringTestsForMethodGrouped. That method reads the coverage map index and the method id
 * index at the shifted time, resolves the location to a MethodId and asks the coverage index for
 * the tests covering it.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the tests executing a method based on test-wise coverage. Delivered test information is grouped by
 * test partition.
 */
@Path("api/projects/{project}/code/{uniformPath}/methods/{startOffset}-{endOffset}/tests")
public class TestwiseCoverageService extends ApiBase {

	/** Retrieves tests executing the method at the time provided. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tests executing a method", //
			description = "Returns the tests executing a given method.", //
			responses = @ApiResponse(responseCode = "204", description = "No testwise coverage was uploaded for this project."), //
			tags = "Test Coverage")
	public PartitionedTestSet getTestsExecutingMethod(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts (at the specified time).") @PathParam("startOffset") int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends (at the specified time).") @PathParam("endOffset") int endOffset,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Only the timestamp of this option is replaced in the next step and its branch is kept,
		// so a request at timestamp 5000 on a branch reads both indexes at 5100 on that same
		// branch.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);

		// The indexes are read 100ms after the requested timestamp
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
				.cloneWithNewTimestamp(historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100L);

		// The region comes straight from the path segments, so .../methods/120-480/tests gives
		// offsets 120 and 480. This exact location is what the method id lookup below resolves.
		MethodLocation methodLocation = new MethodLocation(uniformPath, new OffsetBasedRegion(startOffset, endOffset));
		return getAllCoveringTestsForMethodGrouped(methodLocation, historyAccessOptionPlus100ms);
	}

	/**
	 * Get all tests that include the given method in their coverage at the given time. Returns null if there is no
	 * testwise coverage at all.
	 */
	private PartitionedTestSet getAllCoveringTestsForMethodGrouped(MethodLocation method,
			HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		// An empty partition list means no testwise coverage was uploaded. Returning null makes
		// JAX-RS answer with 204 No Content, which is the response the operation annotation
		// documents.
		if (testsToMethodsMapIndex.getPartitions().isEmpty()) {
			return null;
		}

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		PartitionedTestSet testPathsByPartition = new PartitionedTestSet();

		MethodId methodId = methodIdIndex.getMethodId(method);
		// A method that has no id yields an empty set rather than null. Callers can then tell
		// "coverage exists but this method is not known at that time" apart from "no coverage at
		// all".
		if (methodId == null) {
			return testPathsByPartition;
		}

		return testsToMethodsMapIndex.getTestsCoveringMethod(methodId);
	}
}
