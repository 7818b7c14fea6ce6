package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

/**
 * Base class of the services that read and change the exclusions (tolerations and false positive flaggings) of
 * findings. Changes are not written to the blacklist index directly: they are staged as a
 * {@link FindingBlacklistCommit} on the finding exclusion commit tree, and the analysis integrates them.
 */
public abstract class FindingsBlacklistServiceBase extends ApiBase {

	/**
	 * Returns the exclusions of the interval: without merge base key those made after {@code from} that exist at
	 * {@code to}; with a merge base key ({@code from} being the source and {@code to} the target of a merge) those
	 * that exist at the source but not (in the same form) at the target. A type restricts the result.
	 */
	protected List<FindingBlacklistInfo> getBlacklistedFindings(@Nullable String mergeBaseKey,
			@Nullable UnresolvedCommitDescriptor from, UnresolvedCommitDescriptor to,
			@Nullable EFindingBlacklistType type) throws StorageException {
		if (mergeBaseKey != null) {
			if (from == null) {
				throw new BadRequestException("The source commit (from) is required with a merge base.");
			}
			Collection<FindingBlacklistInfo> targetInfos = getAllFindingBlacklistInfos(to);
			return CollectionUtils.filter(getFilteredFindingBlacklistInfos(from, Long.MIN_VALUE, type),
					info -> !targetInfos.contains(info));
		}
		long fromTimestamp = Long.MIN_VALUE;
		if (from != null) {
			fromTimestamp = resolve(from).getTimestamp();
		}
		return getFilteredFindingBlacklistInfos(to, fromTimestamp, type);
	}

	/** Returns all exclusions at the given commit (none if no commit is given). */
	protected Collection<FindingBlacklistInfo> getAllFindingBlacklistInfos(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (commit == null) {
			return Collections.emptyList();
		}
		return openBlacklistIndex(commit).getAllBlacklistInfos().values();
	}

	/**
	 * Returns the exclusions at the given commit (the head of the default branch if none is given) that were made after
	 * the given timestamp, optionally only those of the given type.
	 */
	protected List<FindingBlacklistInfo> getFilteredFindingBlacklistInfos(@Nullable UnresolvedCommitDescriptor commit,
			long afterTimestamp, @Nullable EFindingBlacklistType type) throws StorageException {
		return CollectionUtils.filter(openBlacklistIndex(commit).getAllBlacklistInfos().values(),
				info -> info.getTimestamp() > afterTimestamp && (type == null || info.getType() == type));
	}

	/** Returns the (sorted) IDs of all excluded findings at the commit. */
	protected List<String> getBlacklistedFindingIds(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		return getBlacklistedFindingIds(commit, null);
	}

	/** Returns the (sorted) IDs of the findings excluded with the given type (or any type) at the commit. */
	protected List<String> getBlacklistedFindingIds(@Nullable UnresolvedCommitDescriptor commit,
			@Nullable EFindingBlacklistType type) throws StorageException {
		List<String> ids = new ArrayList<>();
		for (FindingBlacklistInfo info : openBlacklistIndex(commit).getAllBlacklistInfos().values()) {
			if (type == null || info.getType() == type) {
				ids.add(info.getFindingId());
			}
		}
		Collections.sort(ids);
		return ids;
	}

	/** Returns the exclusion of the finding at the commit with its user resolved, or {@code null} if it has none. */
	protected @Nullable UserResolvedFindingBlacklistInfo getBlacklistedFindingInfo(String findingId,
			@Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		FindingBlacklistInfo info = openBlacklistIndex(commit).getValue(findingId);
		if (info == null) {
			return null;
		}
		return new UserResolvedFindingBlacklistInfo(info, EFindingBlacklistUpdateType.ADD,
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Returns the exclusions of the given findings at the commit, optionally only those of the given type. */
	protected List<FindingBlacklistInfo> getFlaggedFindingsInfos(List<String> findingIds,
			@Nullable UnresolvedCommitDescriptor commit, @Nullable EFindingBlacklistType type)
			throws StorageException {
		return CollectionUtils.filter(openBlacklistIndex(commit).getBlacklistInfos(findingIds),
				info -> info != null && (type == null || info.getType() == type));
	}

	/** Returns the given exclusions with their users resolved. */
	protected List<UserResolvedFindingBlacklistInfo> resolveBlacklistInfos(List<FindingBlacklistInfo> infos,
			@Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		UserAliasLookup aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<UserResolvedFindingBlacklistInfo> result = new ArrayList<>(infos.size());
		for (FindingBlacklistInfo info : infos) {
			result.add(new UserResolvedFindingBlacklistInfo(info, EFindingBlacklistUpdateType.ADD, aliasLookup));
		}
		return result;
	}

	/** Rejects an empty rationale. */
	protected static void checkNonEmptyRationale(@Nullable String rationale) {
		if (StringUtils.isEmpty(rationale)) {
			throw new BadRequestException("A rationale is required.");
		}
	}

	/** Performs the operation on the branch of the given commit (the default branch if it has none). */
	protected void performBlacklistingOperation(@Nullable UnresolvedCommitDescriptor commit,
			EFindingBlacklistOperation operation, FindingBlacklistRequestBody requestBody,
			@Nullable EFindingBlacklistType type) throws StorageException {
		String branch = null;
		if (commit != null) {
			branch = commit.getBranchName();
		}
		performBlacklistingOperation(branch, operation, requestBody, type);
	}

	/**
	 * Excludes the findings of the request with the given type, or removes their exclusion (only the one of the given
	 * type, if a type is given). Exclusions of findings whose assessment requires approval are pending unless the
	 * request asks for automatic approval and the user may approve them.
	 */
	protected void performBlacklistingOperation(@Nullable String branchName, EFindingBlacklistOperation operation,
			FindingBlacklistRequestBody requestBody, @Nullable EFindingBlacklistType type) throws StorageException {
		String branch = branchName;
		if (branch == null) {
			branch = getDefaultBranchName();
		}
		if (!openCommitDescriptorIndex().getLatestCommitForBranch(branch).isPresent()) {
			throw new BadRequestException("Unknown branch: " + branch);
		}
		HistoryAccessOption head = HistoryAccessOption.readHead(branch);
		List<String> findingIds = requestBody.getFindingIds();
		List<@Nullable TrackedFinding> findings = openProjectIndex(TrackedFindingsByIdIndex.class, head)
				.getFindings(findingIds);
		for (int i = 0; i < findings.size(); i++) {
			if (findings.get(i) == null) {
				throw new NotFoundException("Finding " + findingIds.get(i) + " does not exist on branch " + branch);
			}
		}

		String user = getUser().getUsername();
		List<FindingBlacklistEvent> events = new ArrayList<>();
		if (operation == EFindingBlacklistOperation.ADD) {
			if (type == null) {
				throw new BadRequestException("A flagging type is required to flag findings.");
			}
			FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption
					.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
			long now = DateTimeUtils.millisNow();
			for (TrackedFinding finding : findings) {
				checkExclusionPermission(finding.getAssessment());
				FindingBlacklistInfo info;
				if (approvalOption.shouldUseApprovalWorkflow(finding)
						&& !(requestBody.shouldAutoApprove() && mayApprove(finding.getAssessment()))) {
					info = new FindingBlacklistInfo(finding.getId(), now, user, requestBody.getRationale(), type,
							new FindingBlacklistInfo.IApprovalState.Pending(), false);
				} else {
					info = new FindingBlacklistInfo(finding.getId(), now, user, requestBody.getRationale(), type,
							new FindingBlacklistInfo.IApprovalState.Approved(user, now, null), false);
				}
				events.add(FindingBlacklistEvent.createAddedEvent(finding.getId(), finding.getMessage(), user,
						finding.getLocation().getUniformPath(), info));
			}
		} else {
			List<@Nullable FindingBlacklistInfo> infos = openProjectIndex(FindingBlacklistIndex.class, head)
					.getBlacklistInfos(findingIds);
			for (int i = 0; i < findings.size(); i++) {
				FindingBlacklistInfo info = infos.get(i);
				if (info == null || (type != null && info.getType() != type)) {
					throw new BadRequestException(
							"Finding " + findingIds.get(i) + " does not belong to the flagged findings.");
				}
				TrackedFinding finding = Objects.requireNonNull(findings.get(i));
				checkExclusionPermission(finding.getAssessment());
				events.add(FindingBlacklistEvent.createRemovedEvent(finding.getId(), finding.getMessage(), user,
						finding.getLocation().getUniformPath(), info));
			}
		}
		createFlaggingCommitAndSchedule(branch, events);
	}

	/**
	 * Removes the exclusions (of the given type) of the given findings on the branch. Findings without such an
	 * exclusion are skipped.
	 */
	protected void removeFindingsFromBlacklist(PairList<String, @Nullable TrackedFinding> findingIdsAndFindings,
			FindingBlacklistIndex blacklistIndex, EFindingBlacklistType type, String branch) throws StorageException {
		List<@Nullable FindingBlacklistInfo> infos = blacklistIndex
				.getBlacklistInfos(findingIdsAndFindings.getFirstList());
		String user = getUser().getUsername();
		List<FindingBlacklistEvent> events = new ArrayList<>();
		for (int i = 0; i < findingIdsAndFindings.size(); i++) {
			FindingBlacklistInfo info = infos.get(i);
			if (info == null || info.getType() != type) {
				continue;
			}
			TrackedFinding finding = findingIdsAndFindings.getSecond(i);
			String message = null;
			String uniformPath = "";
			if (finding != null) {
				message = finding.getMessage();
				uniformPath = finding.getLocation().getUniformPath();
			}
			events.add(FindingBlacklistEvent.createRemovedEvent(findingIdsAndFindings.getFirst(i), message, user,
					uniformPath, info));
		}
		createFlaggingCommitAndSchedule(branch, events);
	}

	/**
	 * Stages the given events as a commit on the finding exclusion commit tree of the branch and schedules their
	 * integration by the analysis.
	 */
	protected void createFlaggingCommitAndSchedule(String branch, List<FindingBlacklistEvent> events)
			throws StorageException {
		if (events.isEmpty()) {
			return;
		}
		FindingBlacklistStagingIndex stagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class, null);
		stagingIndex.runLocked(() -> {
			long timestamp = DateTimeUtils.millisNow();
			// two requests in the same millisecond must not overwrite each other's staged commit
			while (stagingIndex.tryGetExternalUpload(new CommitDescriptor(branch, timestamp)).isPresent()) {
				timestamp++;
			}
			stagingIndex.setExternalUpload(new FindingBlacklistCommit(new CommitDescriptor(branch, timestamp), events));
		});
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(serviceInfo.getIndexLayer(),
				serviceInfo.getInternalId(),
				TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
						EExternalUploadType.FINDING_EXCLUSION.getConnectorId()),
				SchedulingReason.of("Findings flagged or unflagged"));
	}

	private FindingBlacklistIndex openBlacklistIndex(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		return openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
	}

	/** Checks that the user may exclude findings of the given assessment. */
	private void checkExclusionPermission(ETrafficLightColor assessment) throws StorageException {
		EProjectPermission permission = EProjectPermission.EXCLUDE_YELLOW_FINDINGS;
		if (assessment == ETrafficLightColor.RED) {
			permission = EProjectPermission.EXCLUDE_RED_FINDINGS;
		}
		if (!getPermissions().userHasProjectPermission(permission)) {
			throw new ForbiddenException("Missing permission: " + permission);
		}
	}

	/** Returns whether the user may approve exclusions of findings of the given assessment. */
	private boolean mayApprove(ETrafficLightColor assessment) throws StorageException {
		EProjectPermission permission = EProjectPermission.APPROVE_YELLOW_FINDINGS_EXCLUSION;
		if (assessment == ETrafficLightColor.RED) {
			permission = EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION;
		}
		return getPermissions().userHasProjectPermission(permission);
	}

}
