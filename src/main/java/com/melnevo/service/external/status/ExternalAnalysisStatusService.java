/*
 * Serves REST endpoints that report the processing status of external analysis uploads in one
 * project. They list partitions, list or filter the uploads of a partition, find branches that
 * have uploads, and give details for one upload commit or for the uploads across a commit-history
 * window. Per-partition listings read commit statuses from the status index under its lock, then
 * load deletion marks and repository revisions into two instance fields.
 * getCommitStatusWithDeletion reads those fields to build each entry, so both collect calls must
 * run before any entry is built. Branch endpoints narrow the shared project branch listing to
 * branches the status index reports as having uploads.
 */
package com.melnevo.service.external.status;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisCommitStatus;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.project.branch_tags.BranchTagSupplier;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.engine.service.repository.BranchesServiceRequestOptions;
import org.solmerio.engine.service.repository.ProjectBranchesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Methods for retrieving the status of external analysis uploads grouped by their partition.
 * See {@link ExternalAnalysisStatusIndex} for details.
 */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/** Commits which are marked for deletion. */
	private Set<CommitDescriptor> commitsMarkedForDeletion;

	/** Maps upload commits to their repository revisions. */
	private Map<CommitDescriptor, String> revisionByCommit;

	/**
	 * Partition infos are read inside computeWithLock, so the list comes from one locked view of
	 * the status index.
	 */
	@GET
	@Path("partitions")
	@Operation(summary = "Get partitions", description = "Returns the list of external upload partitions in this project.", tags = {
			"External Analysis"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ExternalAnalysisPartitionInfo> getExternalAnalysisStatusPartitions() throws StorageException {
		return openProjectIndex(ExternalAnalysisStatusIndex.class, null)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getPartitionInfos);
	}

	/**
	 * Returns the uploads for a given partition.
	 * Loads deletion information and revisions and adds those to the status information of each commit.
	 */
	@GET
	@Path("partitions/{partition}")
	@Operation(summary = "Get uploads", description = "Returns the uploads for a given partition.", tags = {
			"External Analysis"})
	@RequiresProjectPermission({EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW})
	public List<ExternalAnalysisCommitStatus> getExternalAnalysisStatusUploads(
			@PathParam("partition") String partition) throws StorageException {
		// The endpoint needs both EXTERNAL_UPLOADS and VIEW permission, unlike the partition list,
		// which needs only VIEW.
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition = statusIndex
				.computeWithLock(
						locked -> locked.getCommitsForPartition(partition));
		// Both collect calls overwrite the shared fields for exactly this partition's commits;
		// they must come before the forEach below, because getCommitStatusWithDeletion
		// dereferences both fields.
		collectDeletionInfos(commitsForPartition.getFirstList());
		collectRevisions(commitsForPartition.getFirstList());
		commitsForPartition
				.forEach((commit, status) -> result.add(getCommitStatusWithDeletion(commit, status)));
		// The entries are built in the order the index returns them and then reversed, so the last
		// commit from the index comes first in the response.
		return CollectionUtils.reverse(result);
	}

	/**
	 * Replaces commitsMarkedForDeletion with the subset of the given commits that the deletion
	 * index has marked; an empty input list leads to a lookup for no commits.
	 */
	private void collectDeletionInfos(List<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		commitsMarkedForDeletion = deletionIndex.findCommitsMarkedForDeletion(commits);
	}

	private void collectRevisions(List<CommitDescriptor> uploadCommits) throws StorageException {
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The entries list is read by position in the loop, so entry i belongs to
		// uploadCommits.get(i); a null entry means the log has no entry for that commit.
		List<@Nullable RepositoryLogEntryAggregate> entries = logIndex.getEntries(uploadCommits);
		// A fresh map is created on each call, so revisions from an earlier partition or an
		// earlier pass never leak into the next one.
		revisionByCommit = new HashMap<>();
		for (int i = 0; i < uploadCommits.size(); i++) {
			RepositoryLogEntryAggregate entry = entries.get(i);
			if (entry != null) {
				String revision = entry.getRevision();
				// Revisions that carry the external analysis prefix are left out, so such commits
				// get a null revision in the result, the same as commits with no log entry.
				if (!EExternalUploadType.EXTERNAL_ANALYSIS.hasRevisionPrefix(revision)) {
					revisionByCommit.put(uploadCommits.get(i), revision);
				}
			}
		}
	}

	/**
	 * Creates an {@link ExternalAnalysisCommitStatus} with data from the given
	 * {@link ExternalAnalysisShortStatusInfo}, using the deleting status if the commit is marked for deletion.
	 */
	private ExternalAnalysisCommitStatus getCommitStatusWithDeletion(CommitDescriptor commit,
			ExternalAnalysisShortStatusInfo status) {
		// The revision may be null when collectRevisions did not record one for this commit.
		String revision = revisionByCommit.get(commit);
		if (commitsMarkedForDeletion.contains(commit)) {
			// Copies every field of the short status except the processing status, which is forced
			// to DELETING for commits marked for deletion.
			return new ExternalAnalysisCommitStatus(commit, revision, status.hasErrors(), status.getMessage(),
					EExternalAnalysisProcessingStatus.DELETING, status.isUpload(), status.getUploadTimestamp(),
					status.isStoredExternally());
		}
		// Commits not marked for deletion keep the processing status stored in the index.
		return new ExternalAnalysisCommitStatus(commit, revision, status);
	}

	/**
	 * Returns the external analysis uploads matching the given {@link ExternalAnalysisUploadFilter}, grouped by partition.
	 * If the filter contains partitions, only those partitions are searched, otherwise all partitions.
	 * Revisions are only loaded for the matching upload commits.
	 */
	@GET
	@Path("uploads")
	@Operation(summary = "Search uploads", description = "Returns the external analysis uploads matching the given filter, grouped by partition.", tags = {
			"External Analysis"})
	@RequiresProjectPermission({EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW})
	public ListMap<String, ExternalAnalysisCommitStatus> getFilteredUploads(
			@BeanParam ExternalAnalysisUploadFilter filter) throws StorageException {
		// The commit filter input is resolved to concrete commits before any partition is scanned,
		// so filter.matches can compare against them.
		filter.prepare(resolveCommitFilter(filter));
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ListMap<String, ExternalAnalysisCommitStatus> result = new ListMap<>();
		// Each partition is handled separately, and each pass overwrites the shared deletion and
		// revision fields before its entries are built.
		for (String partition : getPartitionsToSearch(filter, statusIndex)) {
			result.addAll(partition, getFilteredUploadsForPartition(statusIndex, partition, filter));
		}
		return result;
	}

	/**
	 * Returns the branches with at least one external analysis upload, sorted, paginated
	 * and tagged according to the given {@link BranchesServiceRequestOptions}.
	 * Reuses the shared {@link ProjectBranchesService} and then restricts the branches to those with uploads.
	 */
	@GET
	@Path("branches")
	@Operation(summary = "Search upload branches", description = "Returns the branches with at least one external analysis upload, sorted and paginated according to the given options.", tags = {
			"External Analysis"})
	@RequiresProjectPermission({EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW})
	public BranchesInfo getUploadBranches(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {
		// The full branch listing is built first, using the caller's permissions and username, and
		// honouring the only-live option.
		BranchesInfo branchesInfo = ProjectBranchesService.getBranchesInfo(getPermissions(),
				branchesServiceRequestOptions.isOnlyLive(),
				openProjectIndex(ProjectRepositoryChangeIndex.class, null), getUser().getUsername());
		// Restriction happens before tagging and pagination, so tags are computed only for upload
		// branches and page sizes count only those branches.
		BranchesInfo uploadBranchesInfo = restrictToUploadBranches(branchesInfo, getBranchesWithUploads());
		BranchTagSupplier branchTagSupplier = BranchTagsOption
				.getBranchTagsOption(openProjectIndex(ProjectOptionIndex.class, null)).getBranchTagSupplier();
		// Tags are attached using the supplier configured in the project options.
		ProjectBranchesService.populateBranchTags(uploadBranchesInfo, branchTagSupplier);
		return ProjectBranchesService.getSortedAndPaginatedBranchesInfo(uploadBranchesInfo,
				branchesServiceRequestOptions);
	}

	/**
	 * Returns the recently visited branches which have at least one external analysis upload by restricting
	 * the recently visited branch list to the live branches with uploads.
	 */
	@GET
	@Path("recent-branches")
	@Operation(summary = "Get recent upload branches", description = "Returns the recently visited branches that have at least one external analysis upload.", tags = {
			"External Analysis"})
	@RequiresProjectPermission({EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW})
	public List<String> getRecentUploadBranches() throws StorageException {
		// The repository status is needed to work out which branches are live for this user.
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null).getRepositoryStatus();
		Set<String> liveBranches = ProjectBranchesService.getLiveBranches(getPermissions(), repositoryStatus, getUser().getUsername());
		Set<String> branchesWithUploads = getBranchesWithUploads();
		// Recent branches keep their stored order; a branch is kept only if it is both live and
		// has uploads, and at most five survive after both filters.
		return openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null)
				.getRecentlyInteractedBranches(getUser())
				.stream()
				.filter(liveBranches::contains)
				.filter(branchesWithUploads::contains)
				.limit(5)
				.toList();
	}

	/**
	 * Opens the status index without a lock, unlike the partition and commit queries, which use
	 * computeWithLock.
	 */
	private Set<String> getBranchesWithUploads() throws StorageException {
		return openProjectIndex(ExternalAnalysisStatusIndex.class, null).getBranchesWithUploads();
	}

	/**
	 * Each of the four branch categories is filtered on its own, so a branch stays in its original
	 * category or is dropped, and categories with no upload branches come out empty.
	 */
	private static BranchesInfo restrictToUploadBranches(BranchesInfo branchesInfo, Set<String> branchesWithUploads) {
		BranchesInfo result = new BranchesInfo();
		result.addLiveBranches(CollectionUtils.filter(branchesInfo.getLiveBranches(), branchesWithUploads::contains));
		result.addDeletedBranches(
				CollectionUtils.filter(branchesInfo.getDeletedBranches(), branchesWithUploads::contains));
		result.addAnonymousBranches(
				CollectionUtils.filter(branchesInfo.getAnonymousBranches(), branchesWithUploads::contains));
		result.addVirtualBranches(
				CollectionUtils.filter(branchesInfo.getVirtualBranches(), branchesWithUploads::contains));
		return result;
	}

	private static List<String> getPartitionsToSearch(ExternalAnalysisUploadFilter filter,
			ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// Partitions named in the filter are searched as given, without checking that the index
		// knows them.
		if (!filter.getPartitions().isEmpty()) {
			return filter.getPartitions();
		}
		// With no partitions in the filter, every partition name known to the status index is
		// searched.
		return CollectionUtils.map(statusIndex.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getPartitionInfos),
				ExternalAnalysisPartitionInfo::getName);
	}

	private List<ExternalAnalysisCommitStatus> getFilteredUploadsForPartition(ExternalAnalysisStatusIndex statusIndex, String partition,
			ExternalAnalysisUploadFilter filter) throws StorageException {
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition = statusIndex.computeWithLock(
				locked -> locked.getCommitsForPartition(partition));
		// Deletion marks must be loaded before matching, because filter.matches sees the DELETING
		// status for marked commits.
		collectDeletionInfos(commitsForPartition.getFirstList());
		// Clearing the revision map here keeps revisions from a previous partition out of the
		// matching pass; during matching, every entry therefore has a null revision.
		collectRevisions(List.of());
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> matchingCommits = new PairList<>();
		commitsForPartition.forEach((commit, status) -> {
			if (filter.matches(commit, getCommitStatusWithDeletion(commit, status))) {
				matchingCommits.add(commit, status);
			}
		});
		// Revisions are looked up only for the commits that passed the filter, so the repository
		// log is queried for the final set only.
		collectRevisions(matchingCommits.getFirstList());
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();
		// Entries are built a second time, now with revisions filled in, and are reversed as in
		// the unfiltered partition listing.
		matchingCommits.forEach((commit, status) -> result.add(getCommitStatusWithDeletion(commit, status)));
		return CollectionUtils.reverse(result);
	}

	/**
	 * Resolves the commit filter input into the matching upload commits.
	 * A repository revision may resolve to multiple (distinct) upload commits, while a Melnevo commit
	 * resolves to at most one.
	 */
	private List<CommitDescriptor> resolveCommitFilter(ExternalAnalysisUploadFilter filter) throws StorageException {
		// Without a commit filter, an empty list is passed to filter.prepare.
		if (!filter.hasCommitFilter()) {
			return List.of();
		}
		String commitInput = filter.getCommitInput();
		// Input with the external analysis revision prefix is treated as a Melnevo commit after
		// the prefix is stripped, and never as a repository revision.
		if (EExternalUploadType.EXTERNAL_ANALYSIS.hasRevisionPrefix(commitInput)) {
			return parseMelnevoCommit(EExternalUploadType.EXTERNAL_ANALYSIS.stripRevisionPrefix(commitInput));
		}
		// Revision input may map to the same upload commit several times, so duplicates are
		// removed with distinct while the first-seen order is kept.
		if (filter.isRevisionCommitInput()) {
			return openProjectIndex(RepositoryRevisionIndex.class, null).getKnownRepositoryCommits(commitInput)
					.getFirstList().stream().distinct().toList();
		}
		// Input that is neither prefixed nor marked as a revision is parsed as branch@timestamp.
		return parseMelnevoCommit(commitInput);
	}

	/**
	 * Parses a {@code <branch>@<timestamp>} commit descriptor into a Melnevo commit, or returns an empty list
	 * if a valid commit can't be parsed.
	 */
	private static List<CommitDescriptor> parseMelnevoCommit(String commitInput) {
		// lastIndexOf is used so a branch name containing '@' stays whole: "feature@x@42" gives
		// branch "feature@x" and timestamp 42.
		int separatorIndex = commitInput.lastIndexOf('@');
		// Rejects input with no '@' (index -1), an empty branch such as "@123" (index 0), and an
		// empty timestamp such as "main@".
		if (separatorIndex <= 0 || separatorIndex == commitInput.length() - 1) {
			return List.of();
		}
		try {
			// "main@1700000000000" yields branch "main" and that timestamp; Long.parseLong also
			// accepts a sign, so "main@-5" gives -5.
			long timestamp = Long.parseLong(commitInput.substring(separatorIndex + 1));
			return List.of(new CommitDescriptor(commitInput.substring(0, separatorIndex), timestamp));
		} catch (NumberFormatException e) {
			return List.of();
		}
	}

	/**
	 * Returns the status information for a single upload commit.
	 */
	@GET
	@Path("commits/{commit}")
	@Operation(summary = "Get upload commit details", description = "Returns the details for a given upload commit.", tags = {
			"External Analysis"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(@PathParam("commit") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		// The path commit is resolved to a concrete commit before the index lookup.
		CommitDescriptor commit = resolve(unresolvedCommit);
		ExternalAnalysisStatusInfo status = openProjectIndex(ExternalAnalysisStatusIndex.class, null)
				.computeWithLock(locked -> locked.getStatus(commit));
		// A commit that has no stored status is answered with HTTP 404.
		if (status == null) {
			throw new NotFoundException();
		}
		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);
		// Report archive infos are added only when the archive index returns a list; a null result
		// leaves the status without them.
		if (reportArchiveInfos != null) {
			status.addReportArchiveInfos(reportArchiveInfos);
		}
		// The deletion step is added last, after the archive infos, and only for commits marked
		// for deletion.
		addDeletionStepIfExists(status);
		return status;
	}

	/**
	 * Returns status infos for all external analysis upload commits in the given test coverage partitions
	 * which occurred in the given timeframe. The relevant commits are collected by going back from the given
	 * end commit through all of its predecessors until the given baseline timestamp is reached.
	 * The result maps partition names to lists of commits/statuses.
	 */
	@GET
	@Path("commit-infos")
	@Operation(summary = "Get all external analysis upload commits for the specified timeframe and partitions", description = "Returns status infos for all external analysis upload commits in the given partitions which occurred in the given timeframe. The relevant commits are collected by going back from the given end commit through all of its predecessors until the given baseline timestamp is reached.", tags = {
			"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisCommitInfos(
			@QueryParam("baseline") @Parameter(description = "Baseline commit. We only use this for the timestamp. Only upload commits after this timestamp will be considered.") UnresolvedCommitDescriptor startCommit,
			@QueryParam("end") @Parameter(description = "End commit. Only upload commits which are reachable via predecessors of this commit will be considered") UnresolvedCommitDescriptor endCommit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.") List<String> partitions,
			@QueryParam("all-partitions") @Parameter(description = "If this is true, all available test coverage partitions are considered.") boolean allPartitions
	)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// Both commit parameters are resolved through the project storage system; only the
		// timestamp of the baseline is used afterwards.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit,
				() -> getProjectStorageSystem());
		long resolvedStartTimestamp = UnresolvedCommitDescriptorUtils
				.resolve(startCommit, () -> getProjectStorageSystem()).getTimestamp();

		// Only uploads after the baseline timestamp count, so equal baseline and end timestamps
		// would leave an empty window; the start is therefore moved back.
		if (resolvedStartTimestamp == resolvedEndCommit.getTimestamp()) {
			// For a head end commit, the start becomes one less than the timestamp of the first
			// actual commit at or before the end: a commit at 800 gives 799. If there is no such
			// commit, the start is left unchanged.
			if (resolvedEndCommit.isHeadCommit()) {
				Optional<CommitDescriptor> firstActualCommitBeforeOrAtEnd = commitDescriptorIndex
						.getFirstActualCommitBeforeOrAt(resolvedEndCommit, 1);
				if (firstActualCommitBeforeOrAtEnd.isPresent()) {
					resolvedStartTimestamp = firstActualCommitBeforeOrAtEnd.get().getTimestamp() - 1;
				}
			} else {
				// For a normal end commit, stepping back one unit lets the end commit itself fall
				// inside the window: a timestamp of 1000 gives a start of 999.
				resolvedStartTimestamp -= 1;
			}
		}

		// The history walks back from the end commit through its predecessors until it reaches the
		// start timestamp.
		List<CommitDescriptor> commitHistory = commitDescriptorIndex.getCommitHistory(resolvedEndCommit,
				resolvedStartTimestamp);
		List<String> resolvedPartitions = getResolvedPartitions(partitions, allPartitions, resolvedEndCommit);

		// The upload lookup per partition runs under the status index lock, over the collected
		// history only.
		return openProjectIndex(ExternalAnalysisStatusIndex.class, null).computeWithLock(
				locked -> locked.getExternalAnalysisUploadsPerPartition(resolvedPartitions,
						commitHistory));
	}

	private List<String> getResolvedPartitions(List<String> partitions, boolean allPartitions,
			CommitDescriptor resolvedEndCommit) throws StorageException {
		// Without the all-partitions flag, the requested partitions are used exactly as passed.
		if (!allPartitions) {
			return partitions;
		}
		// The partitions come from the method-last-tested index read at the end commit, so they
		// reflect test coverage data at that point in history.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readCommit(resolvedEndCommit));
		return methodLastTestedIndex.getPartitions();
	}

	/**
	 * Unlike collectDeletionInfos, this checks a single commit and does not touch the shared
	 * fields.
	 */
	private void addDeletionStepIfExists(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		boolean isCommitMarkedForDeletion = deletionIndex.isCommitMarkedForDeletion(statusInfo.getCommit());
		if (isCommitMarkedForDeletion) {
			// The added step carries the DELETING status and the time at which the commit was
			// marked for deletion.
			statusInfo.addProcessingStep(new ExternalAnalysisProcessingStepInfo(
					EExternalAnalysisProcessingStatus.DELETING, false,
					deletionIndex.getDeletionTimeForCommit(statusInfo.getCommit())));
		}
	}
}
