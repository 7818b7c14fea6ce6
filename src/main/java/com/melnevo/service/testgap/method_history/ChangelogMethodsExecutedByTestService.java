/*
 * Serves, for one test execution and a commit range, the history entries of every method that test
 * covers. The handler validates the path and the range, then assigns the inherited instance state
 * (repository log index, partitions, user alias lookup, cross annotator) before any history lookup
 * runs. getTestedMethods maps the test to method ids through the coverage index, then to method
 * locations through the method id index, reading both at the history option derived from the end
 * commit. The located methods and the resolved commits go to the base class, whose sorted entries
 * are wrapped for the response.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * End point providing information about methods tested by a test execution and their change and test history.
 */
@Path("api/projects/{project}/tests/{testUniformPath}/executed-methods-changelog")
public class ChangelogMethodsExecutedByTestService extends MethodHistoryServiceBase {

	/**
	 * For the given test and timeframe, finds all methods tested by that test and returns all section own commits
	 * on those.
	 *
	 * @param testUniformPath         Test uniform path.
	 * @param startCommit             Start commit of the timeframe.
	 * @param endCommit               End commit of the timeframe.
	 * @param partitions              (Optional) Test partitions that should be taken into account.
	 */
	@GET
	@Operation(
			summary = "Get related changes to a test",
			description = "Returns the commit history of commits that affected code tested by the test.",
			tags = "Test Coverage",
			responses = {
					@ApiResponse(responseCode = "400", description = "The given path is not a test.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodHistoryEntriesWrapper getHistoryForChangedMethods(
			@PathParam("testUniformPath") UniformPath testUniformPath,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("baseline") UnresolvedCommitDescriptor startCommit,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("end") UnresolvedCommitDescriptor endCommit,
			@Parameter(description = "This parameter may be given multiple times. Specifies "
					+ "the test coverage partitions to consider. If this parameter is omitted every partition "
					+ "will be taken.") @QueryParam("partitions") Set<String> partitions
	) throws StorageException {
		// Only test execution paths have coverage data to map to methods, so any other path is
		// rejected with a 400.
		if (!testUniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}
		CommitDescriptor startCommitResolved = resolve(startCommit);
		CommitDescriptor endCommitResolved = resolve(endCommit);
		// Equal timestamps are rejected as well: a start and end both at 1000 fail, because the
		// range must be strictly increasing.
		if (startCommitResolved.getTimestamp() >= endCommitResolved.getTimestamp()) {
			throw new BadRequestException("Invalid timeframe. Start commit must be earlier than end commit.");
		}
		// The option comes from the unresolved end commit, so the coverage and method id indexes
		// later reflect the end of the range, while the repository log index below is opened with
		// no option.
		HistoryAccessOption historyAccessOption = determineHistoryOption(endCommit);
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// A null and an empty set are treated alike and fall back to every partition known on the
		// end commit's branch; given partitions are copied into a list.
		this.partitions = (partitions != null && !partitions.isEmpty()) ? new ArrayList<>(
				partitions) : getAllPartitions(endCommitResolved.getBranchName());
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// An empty set means no cross-annotation projects take part for this endpoint.
		initializeCrossAnnotator(Set.of());

		// Only partitions chosen above restrict which coverage counts as "tested by this test".
		List<MethodLocation> testedMethods = getTestedMethods(testUniformPath, this.partitions, historyAccessOption);
		SortedSet<UserResolvedMethodHistoryEntry> entries = getMethodHistoryEntriesForMethodLocations(
				startCommitResolved,
				endCommitResolved, testedMethods);
		// The end commit's timestamp stands in for the last tested time, and the region (0, 0) is
		// used because no single method was requested.
		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects,
				endCommitResolved.getTimestamp(), new LineBasedRegion(0, 0));
	}

	/**
	 * Resolves the test to the methods it executed in the given partitions, using indexes opened
	 * at the given history point.
	 */
	private List<MethodLocation> getTestedMethods(UniformPath uniformPath, Collection<String> partitions,
												  HistoryAccessOption historyAccessOption)
			throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		// Returned as a set, so a method covered in several partitions yields one id.
		Set<MethodId> methodIds = coverageIndex.getMethodsCoveredBy(uniformPath, partitions);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// Locations carry the path and region the base class needs to trace each method's history.
		return methodIdIndex.getMethodLocations(methodIds);
	}

}
