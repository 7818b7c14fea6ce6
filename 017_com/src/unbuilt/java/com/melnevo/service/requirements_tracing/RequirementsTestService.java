package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.RequirementCodeReferenceIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements/{id}/test-executions")
public class RequirementsTestService extends ApiBase {

    @GET
    @Operation(summary = "Get requirement test executions",
        description = "Retrieves all test executions for tests that have a reference to the requirement.",
        tags = {"Requirements", "Tests"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<TestExecutionWithPartition> getTestExecutions(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") String requirementId,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The same commit serves both the code-reference index and the test-execution index, so
        // the two stay consistent.
        HistoryAccessOption historyOption = determineHistoryOption(commit);
        RequirementCodeReferenceIndex requirementCodeReferenceIndex = openProjectIndex(
                RequirementCodeReferenceIndex.class, historyOption);
        List<RequirementCodeReference> codeReferences = requirementCodeReferenceIndex
                .getValue(requirementId);
        // A requirement without code references has no tests, so an empty list is returned.
        if (codeReferences == null) {
            return Collections.emptyList();
        }
        // References that do not point to a test are dropped. Sorting before distinct gives a
        // stable, duplicate-free order.
        List<String> testUniformPaths = codeReferences.stream()
                .map(RequirementCodeReference::getTestUniformPath)
                .filter(Objects::nonNull)
                .sorted()
                .distinct()
                .collect(Collectors.toList());
        TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
        List<String> partitions = testExecutionIndex.getPartitions();
        // Every partition is paired with every test path, for example 2 partitions and 3 tests
        // give 6 keys.
        List<PartitionAndPath> keys = new ArrayList<>();
        for (String partition : partitions) {
            for (String testUniformPath : testUniformPaths) {
                keys.add(new PartitionAndPath(partition, testUniformPath));
            }
        }
        // Pairs with no execution in a partition come back as null and are dropped.
        return CollectionUtils.filter(testExecutionIndex.getTestExecutionsForPartitionAndPaths(keys),
            Objects::nonNull);
    }
}
