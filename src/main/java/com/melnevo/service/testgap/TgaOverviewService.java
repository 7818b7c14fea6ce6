/*
 * Answers a GET request with one CoverageSourceInfo per coverage source: first each selected
 * partition of the current project, sorted by name, then one entry per cross-annotation project.
 * For local partitions, the upload time range from TestCoverageDeltaIndex is widened by the
 * partition's newest upload from ExternalResultsPartitionLastUpdateIndex when that upload lies
 * inside the queried window. createCoverageSourceInfo then looks up repository log entries at the
 * oldest and newest upload times on the end commit's branch and attaches a message to each end of
 * the range. Cross-annotation permissions are checked before any index is read.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex.CoverageUploadTimeRange;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

@Path("api/projects/{project}/test-gaps/overview")
public class TgaOverviewService extends CrossAnnotationServiceBase {

	/** Lists available coverage sources. */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get coverage sources", description = "Retrieves information about coverage sources (partitions and cross-annotation projects), " +
			" respecting the given path.", tags = { "Test Gap Analysis" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CoverageSourceInfo> getCoverageSources(
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam BaselinedServiceQueryOptions baselinedQueryOptions) throws StorageException {

		// Must stay ahead of the index reads below, because the cross-annotation indexes are later
		// opened from the same parameter object.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The window from baselineTimestamp to endTimestamp bounds which uploads count, and
		// isBetween treats both ends as inclusive; endCommit fixes the historical state read for
		// local indexes and the branch used for log lookups.
		long baselineTimestamp = baselinedQueryOptions.getBaselineTimestampOrStartOfHistory();
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolveExact(baselinedQueryOptions.getEndCommit(), getProjectStorageSystem());
		long endTimestamp = baselinedQueryOptions.resolveEndTimestampOrNow(getProjectStorageSystem());

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Local partitions come first in the result and cross-annotation projects follow, and this
		// order reaches the client unchanged.
		resultList.addAll(getCurrentProjectCoverageSources(baselineTimestamp, endTimestamp, endCommit, coverageSourceParameters));
		resultList.addAll(getCrossAnnotatedCoverageSources(baselineTimestamp, endTimestamp, endCommit, coverageSourceParameters));

		return resultList;
	}

	private List<CoverageSourceInfo> getCurrentProjectCoverageSources(long baselineTimestamp, long endTimestamp, CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageParameters) throws StorageException {

		// Partition list and last-upload data are read as they stood at the end commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);
		// Opened with no history option, unlike the two indexes around it; its range query is
		// bounded by the two timestamps instead.
		TestCoverageDeltaIndex testCoverageDeltaIndex = openProjectIndex(TestCoverageDeltaIndex.class, null);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class, historyAccessOption);
		// The index's known partitions are handed to the parameter object, which picks from them
		// the ones this request covers.
		List<String> partitions = coverageParameters.getPartitions(methodLastTestedIndex.getPartitions());

		// Yields one entry per selected partition in a HashMap, whose order is arbitrary; hence
		// the sort below.
		Map<String, CoverageUploadTimeRange> timeRangePerPartition = loadUploadTimeRangePerPartition(baselineTimestamp, endTimestamp, partitions,
				testCoverageDeltaIndex, lastUpdateIndex);

		// Sorting by partition name keeps the output stable, e.g. partitions "unit" and "e2e" are
		// listed as "e2e", "unit".
		for (var timeRangeInPartition : CollectionUtils.sort(timeRangePerPartition.entrySet(), Entry.comparingByKey())) {
			// false marks a local partition, so its messages come from the repository log rather
			// than the fixed cross-annotation text.
			resultList.add(createCoverageSourceInfo(endCommit, timeRangeInPartition.getValue(), timeRangeInPartition.getKey(), false));
		}

		return resultList;
	}

	private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources(long baselineTimestamp, long endTimestamp, CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageParameters) throws StorageException {

		Collection<PublicProjectId> crossAnnotationProjects = coverageParameters.getCrossAnnotationProjectIds();

		// Pair i holds a cross-annotation project id as its first element and that project's
		// TestCoverageDeltaIndex as its second.
		PairList<PublicProjectId, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaRequestUtils.getCrossAnnotationIndexes(crossAnnotationProjects, TestCoverageDeltaIndex.class, serviceInfo.getIndexLayer());

		List<CoverageSourceInfo> resultList = new ArrayList<>();

		for (int i = 0; i < crossAnnotationIndexes.size(); i++) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			// A cross-annotation project yields a single source spanning all its partitions, named
			// by its project id string; unlike local partitions, its range is not merged with
			// last-update data.
			resultList.add(
					createCoverageSourceInfo(
							endCommit,
							index.getCoverageUploadTimeRangesForAllPartitions(baselineTimestamp, endTimestamp),
							crossAnnotationIndexes.getFirst(i).toString(),
							true
					)
			);
		}

		return resultList;
	}

	/**
	 * Public and static so tests can drive it with prepared indexes. The returned map has a key
	 * for each name in coveragePartitions; a duplicate name just overwrites the same key.
	 */
	@VisibleForTesting
	public static Map<String, CoverageUploadTimeRange> loadUploadTimeRangePerPartition(long queryStartTimestamp, long queryEndTimestamp, List<String> coveragePartitions, TestCoverageDeltaIndex testCoverageDeltaIndex, ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
		Map<String, CoverageUploadTimeRange> timeRangeByPartition = testCoverageDeltaIndex.getCoverageUploadTimeRangesByPartition(queryStartTimestamp, queryEndTimestamp, coveragePartitions);

		// Newest known upload per partition from a second index; a partition missing here gives
		// null in the lookup below.
		Map<String, Long> newestUploadTimestampByPartition = loadNewestUploadsByPartition(coveragePartitions, externalResultsPartitionLastUpdateIndex);
		Map<String, CoverageUploadTimeRange> uploadTimeRangeByPartition = new HashMap<>();
		for (String currentPartition : coveragePartitions) {
			CoverageUploadTimeRange partitionTimeRange = timeRangeByPartition.get(currentPartition);
			// Wrapping in Optional makes a partition without a last-update entry skip the widening
			// step.
			Optional<Long> newestUploadTimestamp = Optional.ofNullable(newestUploadTimestampByPartition.get(currentPartition));
			// Adds the newest upload only inside the inclusive window: with window 100 to 200, an
			// upload at 200 is added, one at 201 is not.
			if (newestUploadTimestamp.isPresent() && isBetween(queryStartTimestamp, newestUploadTimestamp.get(), queryEndTimestamp)) {
				partitionTimeRange.addCoverageUploadTimestamp(newestUploadTimestampByPartition.get(currentPartition));
			}
			// The same range object is stored, so the timestamp added above is part of the
			// returned range.
			uploadTimeRangeByPartition.put(currentPartition, partitionTimeRange);
		}
		return uploadTimeRangeByPartition;
	}

	private static boolean isBetween(long lowerBound, long between, long upperBound) {
		return lowerBound <= between && between <= upperBound;
	}

	private static Map<String, Long> loadNewestUploadsByPartition(List<String> partitions, ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
		return externalResultsPartitionLastUpdateIndex.getPartitionToLastUploadTimestampMap(partitions);
	}

	/**
	 * Builds the response entry for one source; partition is a partition name for local sources
	 * and a project id string for cross-annotation ones.
	 */
	private CoverageSourceInfo createCoverageSourceInfo(CommitDescriptor endCommit,
			CoverageUploadTimeRange currentSummaryStatistics, String partition,
			boolean isCrossAnnotationProject) throws StorageException {

		// Always the current project's log index, also for cross-annotation sources, whose
		// messages do not depend on the entry.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// Both timestamps are taken as reported even when the range has no upload, and reach the
		// result in that case too.
		long firstTimestamp = currentSummaryStatistics.getOldestUploadTimestamp();
		long lastTimestamp = currentSummaryStatistics.getNewestUploadTimestamp();
		
		// The messages stay empty when the range has no upload, since there is no commit time to
		// look up.
		String firstMessage = "";
		String lastMessage = "";

		if (!currentSummaryStatistics.hasNoCoverageUpload()) {
			// The lookup keeps the end commit's branch and moves only the timestamp, so an upload
			// made elsewhere can find no entry, which determineCoverageMessage reports.
			RepositoryLogEntryAggregate logEntryFirst = logIndex.getEntry(endCommit.cloneWithTimestamp(firstTimestamp));
			String branchName = endCommit.getBranchName();
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject, branchName);
			RepositoryLogEntryAggregate logEntryLast = logIndex.getEntry(endCommit.cloneWithTimestamp(lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject, branchName);

		}
		return new CoverageSourceInfo(partition, firstTimestamp, lastTimestamp, isCrossAnnotationProject, firstMessage, lastMessage);
	}

	private static String determineCoverageMessage(RepositoryLogEntryAggregate logEntry, boolean isCrossAnnotationProject, String branchName) {
		// Checked first, so cross-annotation sources get the fixed text whatever the log entry
		// holds.
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		}
		if (logEntry == null) {
			// Used for both ends of the range; for branch "main" the text is "Last upload is not
			// on main".
			return "Last upload is not on " + branchName;
		}
		return logEntry.getMessage();
	}
}
