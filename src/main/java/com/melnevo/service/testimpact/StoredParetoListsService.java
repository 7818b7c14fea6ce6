/*
 * Serves REST endpoints under a project's pareto-lists path that list, create, delete and expand
 * stored pareto list descriptors, each identified by its name. Storage goes through the generic
 * list-service base class, which this class feeds through the overridden getIndex and
 * getElementKey hooks; the permission hooks do nothing. The test-history endpoint resolves an
 * optional commit and splits a descriptor's uniform paths into execution units and tests. It then
 * expands each execution unit into its tests and reads the histories of all collected test paths
 * from the test history index at that commit.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ParetoListDescriptor;
import com.melnevo.index.testimpact.ParetoListIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Exposes {@link ParetoListIndex} over HTTP. */
@Path("api/projects/{project}/pareto-lists")
public class StoredParetoListsService extends ValueIndexListServiceBase<ParetoListDescriptor> {

	/** Returns all stored pareto list descriptors. */
	@GET
	@Operation(summary = "Get stored pareto lists", description = "Retrieves the list of available pareto list descriptors.", tags = { "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ParetoListDescriptor> getStoredParetoLists() throws StorageException {
		// Each stored entry is a pair; only the second element of each, the descriptor, is kept,
		// as the return type requires.
		return getIndex().getAllEntries().extractSecondList();
	}

	/** Returns complete list of pareto list names. */
	@GET
	@Path("names")
	@Operation(summary = "Get stored pareto lists names", description = "Retrieves the list of available pareto list descriptors names.", tags = { "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getStoredParetoListsNames() throws StorageException {
		// Reads the same entries as getStoredParetoLists and maps each descriptor to its name,
		// keeping the index's order.
		return getIndex().getAllEntries().extractSecondList().stream().map(ParetoListDescriptor::getName).toList();
	}

	/** Returns the list of test history entries of all tests in the provided pareto list */
	@GET
	@Path("{paretoListName}/test-history")
	@Operation(summary = "Get test history entries", description = "Retrieves the list of test history entries of all tests in a pareto list", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "Pareto list with the given name could not be found.")})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public List<TestHistoryEntry> getStoredParetoListEntries(@Parameter(description = "Name of the pareto list to get test history entries for") @PathParam("paretoListName") String paretoListName,
															 @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
																	 "This can optionally be prefixed by the name of the branch, followed by a colon." )
															 UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// One read option is built from the resolved commit and shared by both indexes opened
		// below, so execution units and test histories are read at the same point in history.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(resolvedCommit);
		// The name is checked before any index is opened, so an unknown name ends the request,
		// matching the documented 404 response.
		ParetoListDescriptor paretoListDescriptor = getElementWithExistsCheck(paretoListName);
		List<String> executionUnitUniformPaths = new ArrayList<>();
		List<String> testUniformPaths = new ArrayList<>();
		for (String uniformPathString : paretoListDescriptor.getList()) {
			// Only paths starting with the execution-unit prefix go to the first list. Every other
			// entry, whatever its type, is treated as a test path.
			if (uniformPathString.startsWith(UniformPath.EType.EXECUTION_UNIT.getPrefix())) {
				executionUnitUniformPaths.add(uniformPathString);
			} else {
				testUniformPaths.add(uniformPathString);
			}
		}

		ExecutionUnitIndex executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
		// Units are looked up across all partitions in one call.
		List<ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnitsForAllPartitions(executionUnitUniformPaths);
		// Tests of each unit are appended to the directly listed ones without deduplication. A
		// test listed directly and also covered by a unit, or covered by two units, appears more
		// than once in the ids passed below.
		executionUnits.forEach(unit -> testUniformPaths.addAll(unit.getTests()));

		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		return testHistoryIndex.getByIds(testUniformPaths);
	}

	/** Creates a pareto list descriptor. */
	@POST
	@Operation(summary = "Save pareto list", description = "Creates a pareto list descriptor in the system.", tags = {"Test Intelligence"})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void saveParetoListDescriptor(@RequestBody(required = true) ParetoListDescriptor paretoListDescriptor)
			throws StorageException {
		createElementAndPermissions(paretoListDescriptor);
	}

	/** Deletes a pareto list descriptor. */
	@DELETE
	@Path("{paretoListName}")
	@Operation(summary = "Delete pareto list", description = "Deletes a pareto list descriptor from the system.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "Pareto list with the given name could not be found.")})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void deleteParetoListDescriptor(@Parameter(description = "Name of the pareto list to delete") @PathParam("paretoListName") String paretoListName)
			throws StorageException {
		// The exists check makes an unknown name fail with the documented 404 before anything is
		// deleted.
		ParetoListDescriptor paretoListDescriptor = getElementWithExistsCheck(paretoListName);
		deleteElementAndPermissions(paretoListDescriptor);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected ValueIndexBase<ParetoListDescriptor> getIndex() throws StorageException {
		// The raw cast, with its suppressed unchecked warning, returns the opened ParetoListIndex
		// as a value index of descriptors. A null history option is passed here, unlike the
		// commit-based option used for the test-history lookup.
		return (ValueIndexBase) openProjectIndex(ParetoListIndex.class, null);
	}

	@Override
	protected String getElementKey(ParetoListDescriptor element) {
		// The name is the key, so two descriptors with the same name map to the same entry.
		return element.getName();
	}

	@Override
	protected void createPermissions(ParetoListDescriptor newElement) {
		// No element-specific permissions are created.
	}

	@Override
	protected void deletePermissions(ParetoListDescriptor deletedElement) {
		// No element-specific permissions are deleted.
	}

}
