package com.melnevo.service.external;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultsTrigger;
import com.melnevo.index.external.input.external_storage.DeleteExternalStorageUploadsTrigger;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Offers access to the resources to which external analysis results are uploaded (and deleted). */
@Path("api/projects/{project}/external-analysis")
public class ExternalAnalysisUploadsService extends ApiBase {

	/** Creates a debug dump for compilation commands for a given (commit, partition, file) tuple. */
	@GET
	@Path("debug-dump-compilation-commands/{commit}/{partition}/{path:.+}")
	@Operation(summary = "Debug dump compilation commands",
			description = "Create a debug dump for compilation commands for a given file from a given partition.",
			tags = { "Debugging" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public String getCompilationCommandsDebugDump(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The partition to read from") @PathParam("partition") String partition,
			@Parameter(description = "The path to read for") @PathParam("path") String path) throws StorageException {
		ExternalAnalysisValueIndex index = openProjectIndex(ExternalAnalysisValueIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return index.getExternalAnalysisResults(partition, path).stream()
				.flatMap(result -> result.getByType(ExternalAnalysisResultCompileCommand.class).stream())
				.map(ExternalAnalysisResultCompileCommand::getData)
				.map(Object::toString)
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Deletes a single external analysis upload, i.e., all analysis uploads of a single commit. An upload in external
	 * storage is deleted only for the given partition.
	 */
	@DELETE
	@Path("commits/{commit}")
	@Operation(summary = "Delete single upload",
			description = "Allows to delete a single external analysis upload. An upload in external storage is also deleted from the storage backend.",
			tags = { "External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteSingleUpload(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "The partition of the external upload." +
							" Required for an upload in external storage, because external storage deletes uploads per partition." +
							" Ignored for other uploads, which are deleted from all partitions.") @QueryParam("partition") @Nullable String partition)
			throws StorageException {
		CommitDescriptor resolvedCommit = resolve(commit);
		ExternalAnalysisStatusIndex statusIndex = getProjectStorageSystem().openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		// The status is read under the index lock, so the decision below uses a single consistent
		// snapshot of it.
		ExternalAnalysisStatusInfo status = statusIndex.computeWithLock(
				lockedIndexAccess -> lockedIndexAccess.getStatus(resolvedCommit));
		// Only uploads whose status says they are stored externally need a partition, because
		// external storage deletes per partition. Everything else, including commits without a
		// status, falls through to deletion from all partitions.
		if (status != null && status.isStoredExternally()) {
			if (StringUtils.isEmpty(partition)) {
				throw new BadRequestException("Deleting an upload in external storage requires its partition.");
			}
			deleteExternalStorageUploads(partition, resolvedCommit);
			// The return keeps an external upload from also being queued for internal deletion.
			return;
		}
		deleteCommits(List.of(resolvedCommit));
	}

	/** Deletes all internal uploads of a given partition, and triggers the deletion of external storage uploads. */
	@DELETE
	@Path("partitions/{partition}")
	@Operation(summary = "Delete upload partition",
			description = "Allows to delete all external analysis uploads of a partition." +
					" Uploads in external storage are also deleted from the storage backend.",
			tags = { "External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteUploadPartition(
			@Parameter(description = "The partition that should be deleted") @PathParam("partition") String partition)
			throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = getProjectStorageSystem().openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> statuses = statusIndex.computeWithLock(
				lockedIndexAccess -> lockedIndexAccess.getCommitsForPartition(partition));
		// One externally stored upload in the partition is enough to schedule the external
		// deletion, and that job is passed no commit so it covers the whole partition.
		if (CollectionUtils.anyMatch(statuses.getSecondList(),
				status -> status.isUpload() && status.isStoredExternally())) {
			deleteExternalStorageUploads(partition, null);
		}

		// Implicitly uploaded results have no status, so they are collected from the analysis results as well
		List<CommitDescriptor> integratedCommitsOfPartition = getMatchingCommitsByAnalysisResult(
				commitInfo -> partition.equals(commitInfo.getPartition()));

		// Internal uploads are the status entries that are uploads and not stored externally, plus
		// commits found only through analysis results. For example, with status commits {A
		// (internal), B (external)} and result commits {A, C}, the set is {A} ∪ ({A, C} − {A, B})
		// = {A, C}. Status entries that are not uploads are left out on purpose.
		Set<CommitDescriptor> internalUploads = CollectionUtils.unionSet(statuses.filter(
				(descriptor, status) -> status.isUpload() && !status.isStoredExternally()).getFirstList(),
				CollectionUtils.differenceSet(integratedCommitsOfPartition, statuses.getFirstList()));
		// No deletion job is scheduled when there is nothing internal to delete.
		if (!internalUploads.isEmpty()) {
			deleteCommits(internalUploads);
		}
	}

	/** Adds a privileged "delete external storage uploads" job. */
	private void deleteExternalStorageUploads(String partition, @Nullable CommitDescriptor commit)
			throws StorageException {
		// Deletion needs the project configuration to find the storage backend, so a missing
		// configuration is treated as a storage error, not as a bad request.
		ProjectConfiguration projectConfiguration = ObjectUtils.requireNonNullElseThrow(
				ProjectUtils.retrieveProjectConfig(serviceInfo.getInternalId(), getIndexLayer()),
				() -> new StorageException("Project configuration for project '%s' not found".formatted(
						serviceInfo.getInternalId())));
		// The check makes sure the project really uses external storage before scheduling, so a
		// misconfigured project fails the request and does not queue a job that has no backend.
		if (ExternalStorageLookup.getInstance()
				.getStorageBackend(projectConfiguration,
						getIndexLayer().openGlobalIndex(ExternalStorageBackendIndex.class))
				.isEmpty()) {
			throw new BadRequestException("Project '%s' does not use external storage.".formatted(
					serviceInfo.getInternalId()));
		}

		// A null commit in the job parameter means every upload of the partition is deleted.
		JobDescriptor deleteJob = JobDescriptor.forProject(serviceInfo.getInternalId())
				.withPrivilegedTrigger(DeleteExternalStorageUploadsTrigger.class)
				.withSchedulingReason("External storage data deletion triggered by user.")
				.withParameter(new DeleteExternalStorageUploadsTrigger.JobParameter(partition, commit))
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), deleteJob);
	}

	/**
	 * Deletes multiple external analysis uploads of a set of partitions, optionally restricted to a branch as well as a
	 * timespan (a minimum timestamp or a maximum timestamp or a minimum as well as a maximum timestamp). If no
	 * partitions are given, multiple external analysis uploads of all partitions satisfying the other parameters are
	 * deleted.
	 */
	@DELETE
	@Path("commits")
	@Operation(summary = "Delete multiple upload partitions",
			description = "Allows to delete external analysis uploads of multiple partitions based on branches and timestamps. " +
					"Deletes all uploads if partitions, branches and timestamps are not set.",
			tags = { "External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteMultipleUploads(
			@Parameter(
					description = "The partitions that should be deleted. If not set, commits are deleted from all partitions.") @QueryParam("partition") Set<String> partitions,
			@Parameter(
					description = "The branches where external analysis uploads should be deleted. If not set, commits are deleted from all branches.") @QueryParam("branch") Set<String> branches,
			@Parameter(
					description = "The timestamp after external analysis uploads should be deleted (inclusive). If not set, the oldest entries are deleted, otherwise the entries that are between start and end are deleted.") @QueryParam("start") Long startTimestamp,
			@Parameter(
					description = "The timestamp before external analysis uploads should be deleted (inclusive). " +
							"If not set, the newest entries are deleted, otherwise the entries that are between start and end are deleted") @QueryParam("end") Long endTimestamp)
			throws StorageException {
		// With no partitions, branches or timestamps given, every filter is open and all uploads
		// of the project are deleted.
		deleteCommits(getCommits(partitions, branches, startTimestamp, endTimestamp));
	}

	/**
	 * Looks up all commits from the {@link ExternalAnalysisUploadIndex} and {@link ExternalAnalysisStatusIndex} that
	 * are on the given branches and within the timespan from startTimestamp til endTimestamp. Considers only commits
	 * that belong to the given partitions. If no partitions are given, this restriction will be lifted and commits from
	 * all partitions will be queried.
	 */
	private Set<CommitDescriptor> getCommits(
			Set<String> partitions,
			Set<String> branches,
			Long startTimestamp,
			Long endTimestamp
	) throws StorageException {
		// Commits are collected from two sources, results and status, because each can hold
		// commits the other lacks.
		Predicate<CommitDescriptor> commitFilter = composeCommitFilter(branches, startTimestamp, endTimestamp);

		Predicate<ExternalAnalysisCommitInfo> commitInfoFilter = commitInfo -> commitFilter.test(commitInfo.getCommit());
		if (!partitions.isEmpty()) {
			// An empty partition set means no partition restriction.
			commitInfoFilter = commitInfoFilter.and(commitInfo -> partitions.contains(commitInfo.getPartition()));
		}

		List<CommitDescriptor> commitsByAnalysisResult = getMatchingCommitsByAnalysisResult(commitInfoFilter);
		List<CommitDescriptor> commitsByAnalysisStatus = getMatchingCommitsByAnalysisStatus(partitions, commitFilter);

		// The union removes commits that both sources report.
		return CollectionUtils.unionSet(commitsByAnalysisResult, commitsByAnalysisStatus);
	}

	/**
	 * Composes a commit filter that accepts commits on the given branches and within the given timestamps. Empty
	 * branches or missing timestamps impose no restriction.
	 */
	private static Predicate<CommitDescriptor> composeCommitFilter(Set<String> branches,
			Long startTimestamp,
			Long endTimestamp) {
		// Each restriction is added only when its parameter is present, so with none at all every
		// commit matches.
		Predicate<CommitDescriptor> commitFilter = commit -> true;
		if (!branches.isEmpty()) {
			commitFilter = commitFilter.and(commit -> commit.isOnAnyBranch(branches));
		}

		if (startTimestamp != null) {
			// Both bounds are inclusive. With start=100 and end=200, timestamps 100 and 200 both
			// match, and 99 does not. If start is greater than end, nothing matches.
			commitFilter = commitFilter.and(commit -> startTimestamp <= commit.getTimestamp());
		}

		if (endTimestamp != null) {
			commitFilter = commitFilter.and(commit -> commit.getTimestamp() <= endTimestamp);
		}
		return commitFilter;
	}

	/**
	 * Returns all commits for which the given predicate returns true by querying the {@link ExternalAnalysisUploadIndex}
	 * state.
	 */
	private List<CommitDescriptor> getMatchingCommitsByAnalysisResult(Predicate<ExternalAnalysisCommitInfo> filter)
			throws StorageException {
		return openProjectIndex(ExternalAnalysisUploadIndex.class, null).streamCommitInfos()
				.filter(filter::test)
				.map(ExternalAnalysisCommitInfo::getCommit)
				.collect(Collectors.toList());
	}

	/**
	 * Returns all commits for which the given predicate returns true by querying the {@link ExternalAnalysisStatusIndex}.
	 * If the given partitions list is empty, all partitions are considered.
	 */
	private List<CommitDescriptor> getMatchingCommitsByAnalysisStatus(Set<String> partitions,
																	  Predicate<CommitDescriptor> commitFilter)
			throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = getProjectStorageSystem().openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		return statusIndex.computeWithLock(lockedIndexAccess -> computeMatchingCommits(lockedIndexAccess, partitions,
				commitFilter));
	}

	/**
	 * Returns all commits that match the given commit filter predicate {@code commitFilter}, from the given partitions.
	 * If
	 * the set of partitions is empty, all partitions are considered.
	 */
	private static @NonNull List<CommitDescriptor> computeMatchingCommits(
			ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
			Set<String> partitions,
			Predicate<CommitDescriptor> commitFilter
	) throws StorageException {
		// An empty set is replaced by every partition known to the status index, which is read
		// under the same lock.
		if (partitions.isEmpty()) {
			partitions = CollectionUtils.mapToSet(lockedIndexAccess.getPartitionInfos(),
					ExternalAnalysisPartitionInfo::getName);
		}

		List<CommitDescriptor> matchingCommits = new ArrayList<>();
		// The same commit can appear once per partition it belongs to, so the list may contain
		// duplicates. The caller merges it into a set.
		for (String partition : partitions) {
			List<CommitDescriptor> commits = lockedIndexAccess.getCommitsForPartition(partition).getFirstList();
			matchingCommits.addAll(CollectionUtils.filter(commits, commitFilter));
		}
		return matchingCommits;
	}

	/**
	 * Takes a collection of {@link CommitDescriptor}s and adds them to the {@link
	 * ExternalAnalysisDeletionIndex}. Then it schedules a job to delete them from the
	 * respective indices.
	 */
	private void deleteCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// Commits are first recorded in the deletion index so that the scheduled job knows what to
		// remove. The job itself is given no commit list.
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex =
				openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		// An empty collection still schedules a job.
		for (CommitDescriptor commit : commits) {
			externalAnalysisDeletionIndex.addCommit(commit);
		}

		JobDescriptor deleteJob = JobDescriptor.forProject(serviceInfo.getInternalId())
				.withPrivilegedTrigger(DeleteExternalAnalysisResultsTrigger.class)
				.withSchedulingReason("External data deletion triggered by user.")
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), deleteJob);
	}

}
