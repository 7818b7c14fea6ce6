/*
 * Returns test suggestions for the changes in a time interval, namely the tests expected to
 * execute methods changed in that timeframe. The endpoint only collects the query beans and the
 * include-executed-tests flag and delegates to getTestSuggestions in
 * TgaBasedTestSuggestionsServiceBase with fixed TGA query options.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Resource for test suggestions */
@Path("api/projects/{project}/test-suggestions")
public class DeltaTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/** Returns the test suggestions for the changes in the given time interval. */
	@GET
	@Operation(summary = "Get test suggestions for linear delta", description = "Retrieves the test suggestions for a given linear delta. This are all tests that are expected to execute the methods that have been changed in the given timeframe.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestions getTestSuggestionsForDelta(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedServiceQueryOptions,
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@QueryParam("include-executed-tests") boolean includeExecuted) throws StorageException,
			InterruptedException, RepositoryException, BranchPointNotFoundException {
		// Only the partitions, the time interval and the include-executed-tests flag come from the
		// request; the query options are fixed and scoped to UniformPath.codeRoot(), so no path
		// narrowing is taken from the caller. The flag is a primitive boolean, so an absent query
		// parameter means false. Checked exceptions from the base method propagate unchanged.
		return getTestSuggestions(partitionsQueryParams, null, timeIntervalBasedServiceQueryOptions,
				new TgaRequestQueryOptions(false, null, false, UniformPath.codeRoot(), null), includeExecuted);
	}
}
