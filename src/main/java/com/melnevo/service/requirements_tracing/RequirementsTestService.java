/*
 * Lists the executions of every test that references a requirement, at the commit named by the t
 * parameter. The requirement ID from the path is bound as a MelnevoIssueId and looked up in
 * SpecItemTestReferenceIndex to get partition-and-path keys, and those keys are then read from
 * TestExecutionIndex. The endpoint needs VIEW permission on the project.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.Objects;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements/{id}/test-executions")
public class RequirementsTestService extends ApiBase {

    /**
     * The requirement itself is never loaded; only the test-reference index is asked about its ID.
     */
    @GET
    @Operation(summary = "Get requirement test executions",
        description = "Retrieves all test executions for tests that have a reference to the requirement.",
        tags = {"Requirements", "Tests"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<TestExecutionWithPartition> getTestExecutions(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") MelnevoIssueId requirementId,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The same commit serves both the test-reference index and the test-execution index, so
        // the two stay consistent.
        HistoryAccessOption historyOption = determineHistoryOption(commit);
        // The reference index maps the requirement to the partition and path of each referencing
        // test.
        SpecItemTestReferenceIndex testReferenceIndex = openProjectIndex(SpecItemTestReferenceIndex.class,
                historyOption);
        // A requirement without test references has no tests, so the list is empty. Sorting gives a
        // stable order.
        List<PartitionAndPath> keys = CollectionUtils
                .sort(testReferenceIndex.getTestReferences(requirementId));
        // The keys are passed as a whole list, so all executions are read in one call.
        TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
        // Tests with no execution at the commit come back as null and are dropped.
        return CollectionUtils.filter(testExecutionIndex.getTestExecutionsForPartitionAndPaths(keys),
            Objects::nonNull);
    }
}
