/*
 * Lists, for one element, each test gap partition that has test information at that exact path,
 * paired with the timestamp of the greatest commit seen for it. Both the partition names and the
 * per-test entries come from the method-last-tested index opened at the commit's history option.
 * The entries are then folded into one commit per partition.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Used to retrieve the test gap partitions present for a given element. */
@Path("api/projects/{project}/test-gap-partitions/{uniformPath: .*}")
public class TestGapPartitionService extends ApiBase {

	/** Returns the test gap partitions for the given element (path). */
	@GET
	@Operation(summary = "Test Gap Partitions", description = "Returns the test gap partitions for an element. This will include partitions that only received coverage through TGA coverage merges as well.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getTestGapPartitionsForPath(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Architecture-prefixed paths are reduced to their plain form before the exact-path lookup
		// below.
		String uniformPathString = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString());

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		MethodLastTestedIndex methodLastTestedIndex = this.openProjectIndex(MethodLastTestedIndex.class,
				historyAccessOption);

		// Every partition known to the index is queried, so the result is limited only by which
		// partitions hold entries for this path.
		List<String> partitions = methodLastTestedIndex.getPartitions();

		Map<String, CommitDescriptor> partitionToLastUpdate = new HashMap<>();
		// merge keeps the greater commit per partition: if two entries for one partition carry
		// commits A and B with A the greater, the map ends with A whatever order they arrive in.
		methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(partitions, uniformPathString)
				.forEach(testInfo ->
						partitionToLastUpdate.merge(
								testInfo.getPartition(),
								testInfo.getCommit(),
								(first, second) -> ComparableUtils.max(first, second)
						)
				);

		// The list order follows HashMap iteration and is unspecified; a path with no entries
		// yields an empty list.
		return partitionToLastUpdate.entrySet().stream().map(
				entry -> new TestCoveragePartitionInfo(entry.getKey(), entry.getValue().getTimestamp()))
				.toList();
	}
}
