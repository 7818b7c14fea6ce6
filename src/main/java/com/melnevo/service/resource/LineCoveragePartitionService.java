/*
 * Lists each line coverage partition that holds coverage for one code path at a commit, together
 * with the time of its last upload. All partitions are read from the coverage index, the file's
 * coverage is fetched for all of them in one call, and each partition is then paired with its
 * coverage entry by position. Upload times come from the external results last-update index, with
 * the timestamp stored in the coverage itself as the fallback. Both indexes are opened with the
 * same history option, so they describe the same commit.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides information about the partitions containing line coverage. */
@Path("api/projects/{project}/test-coverage-partitions/{uniformPath: .*}")
public class LineCoveragePartitionService extends ApiBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Operation(summary = "Line Coverage Partitions", description = "Returns the line coverage partitions for an element.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getLineCoveragePartitionsForPath(
			@PathParam("uniformPath") @ResolveToCodePath
			UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.")
			UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// The full partition list is used both for the coverage lookup and for the timestamp
		// lookup, so every partition is considered.
		List<String> partitions = coverageIndex.getPartitions();
		// The lambda below pairs these entries with the partitions by position, so a null entry
		// means that partition has no coverage for the file.
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);
		List<TestCoveragePartitionInfo> result = new ArrayList<>();

		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex =
				openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// A partition missing from this map has no recorded upload, which decides both the warning
		// and the fallback below.
		Map<String, Long> lastUploadTimestampByPartition =
				partitionLastUpdateIndex.getPartitionToLastUploadTimestampMap(partitions);
		// The path is converted once, outside the lambda, because it is only needed for the log
		// message.
		String uniformPathString = uniformPath.toString();

		// Walks both lists in step, so the i-th coverage entry is treated as belonging to the i-th
		// partition.
		CollectionUtils.forEach(partitions, coverageInfos, (partition, coverageInfo) -> {
			// A null entry for a partition that has a recorded upload is logged as a warning and
			// left out. A null entry without a recorded upload is left out silently.
			if (coverageInfo == null && lastUploadTimestampByPartition.containsKey(partition)) {
				// It seems the partition exists but has no coverage for the given path. This is unexpected, so we just
				// log to investigate.
				LogManager.getLogger().warn("Partition '{}' exists, but does not contain any coverage for the given uniform path: {}", partition, uniformPathString);
			} else if (coverageInfo != null) {
				// The recorded last upload wins when present. Otherwise the coverage's own upload
				// commit timestamp is used. For example, a map value of 1000 against a coverage
				// timestamp of 900 reports 1000, while a partition missing from the map with
				// coverage timestamp 900 reports 900.
				long lastUploadTimestamp = Objects.requireNonNullElse(lastUploadTimestampByPartition.get(partition),
						coverageInfo.getUploadCommitTimestamp());
				TestCoveragePartitionInfo partitionInfo = new TestCoveragePartitionInfo(partition, lastUploadTimestamp);
				result.add(partitionInfo);
			}
		});
		// Holds only partitions with non-null coverage, in the order of the partition list, and is
		// empty when none of them cover the path.
		return result;
	}
}
