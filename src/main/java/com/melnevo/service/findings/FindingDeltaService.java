/*
 * Serves finding deltas for a project path and time range, as full lists, as counts or as an SVG
 * badge, and all three endpoints go through calculateFindingDelta. Without a user group the work
 * is handed to FindingDeltaFilterUtils for the path. With a group, the commits in the range are
 * narrowed to those whose repository log author matches a member's full name or alias. The finding
 * churn of those commits is then turned into an extended delta, and the basic filter settings are
 * applied last. A group filter is refused while the data privacy option limits developer logs to
 * their own commits.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.service.base.TimeRange;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Resource to get finding delta. */
@Path("api/projects/{project}/findings/delta")
public class FindingDeltaService extends DeltaAnalysisServiceBase {

	/** Gets the finding delta for the given time range. */
	@GET
	@Operation(summary = "Get finding delta", description = "Retrieves the finding delta (i.e., the list of newly added and deleted findings) for the given uniform path and "
			+
			"time range.", tags = { "Findings", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExtendedFindingDelta getFindingDelta(@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") String userGroupName)
			throws StorageException {
		// Passes false for numericDeltaOnly because this endpoint returns the individual added,
		// changed and removed findings, not just their numbers.
		return calculateFindingDelta(timeRangeParameters, filterSettings, false, userGroupName);
	}

	/**
	 * Counts the finding delta for the given time range.
	 */
	@GET
	@Path("count")
	@Operation(summary = "Get finding delta", description = "Retrieves the finding delta (i.e., the list of newly added and deleted findings) "
			+ "for the given uniform path and time range.", tags = { "Findings", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDeltaCount getFindingDeltaCount(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") String userGroupName)
			throws StorageException {
		// Asks only for a numeric delta, but the flag reaches only the path-based calculation; the
		// group path builds the full delta either way, and FindingDeltaCount then reduces it to
		// counts.
		ExtendedFindingDelta findingDelta = calculateFindingDelta(timeRangeParameters, filterSettings, true,
				userGroupName);
		return FindingDeltaCount.create(findingDelta);
	}

	/**
	 * Gets a badge SVG with the finding delta for the given time range.
	 */
	@GET
	@Badge
	@Path("badge")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get finding delta badge", description = "Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, and "
			+ "deleted findings.", tags = { "Findings", "Delta" }, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getFindingDeltaBadge(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") @Nullable String userGroupName)
			throws StorageException {
		// Uses the same numeric-only request as the count endpoint, since the badge shows counts.
		ExtendedFindingDelta findingDelta = calculateFindingDelta(timeRangeParameters, filterSettings, true,
				userGroupName);
		// The badge creator returns SVG markup as a string, which is turned into bytes to match
		// the image/svg+xml response type.
		return StringUtils.stringToBytes(new FindingBadgeCreator(findingDelta, false).createBadge());
	}

	/**
	 * Shared by all three endpoints: it checks the privacy rule, resolves the optional group and
	 * time range, and then picks the ungrouped or grouped calculation.
	 */
	private ExtendedFindingDelta calculateFindingDelta(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, String userGroupName)
			throws StorageException {
		// With the privacy option that limits developer logs to own commits, filtering by group is
		// refused, because per-group results would reveal other developers' activity.
		if (userGroupName != null && DataPrivacyOption.getDataPrivacyOption(getGlobalStorageSystem()).limitDevelopersLogToOwnCommits) {
			throw new ForbiddenException("Privacy option is enabled.");
		}
		// Returns an Optional; an empty value sends the request down the plain path calculation
		// below.
		var userGroup = getValidatedUserGroup(userGroupName);
		// Bundles the project id, storage system and index layer so the summary and filter helpers
		// read the same project state.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
		// Turns the request's start, end or range parameters into the concrete start and end
		// passed on below.
		var range = createTimeRange(timeRangeParameters);

		if (userGroup.isEmpty()) {
			// The uniform path is passed as a string, so the whole project or a subtree is
			// analysed depending on the path in the request.
			return FindingDeltaFilterUtils.calculateFindingDeltaForPath(range.start(), range.end(), filterSettings,
					numericDeltaOnly, timeRangeParameters.getUniformPath().toString(), calculationInfo);
		}
		return calculateFindingDeltaForGroup(range, filterSettings, timeRangeParameters.getUniformPath().toString(),
				userGroup.get(), calculationInfo);
	}

	private ExtendedFindingDelta calculateFindingDeltaForGroup(TimeRange range, BasicFindingsFilterSettings filterSettings,
			String uniformPath, UserGroup userGroup, FindingsCalculationInfo calculationInfo) throws StorageException {
		// The repository log is needed to look up the author of each commit in the range.
		var repositoryLogIndex = this.<RepositoryLogIndex> openProjectIndex(RepositoryLogIndex.class, null);

		// Members are resolved once into names and aliases, so each commit check is a lookup
		// against this set.
		Set<UserFullNameAndAliases> groupMembers = getGroupMembers(userGroup);

		FindingChurnList findingChurnList = calculateFindingChurnList(uniformPath, range, repositoryLogIndex,
				groupMembers);
		// A null churn list means nothing could be built for the group's commits, so an empty
		// delta is returned with the same empty summary in every summary slot.
		if (findingChurnList == null) {
			FindingsSummaryInfo emptySummary = FindingsSummaryCalculator.createFindingsSummary(Collections.emptyList(),
					false, false, calculationInfo);
			return ExtendedFindingDelta.create(Collections.emptyList(), emptySummary, Collections.emptyList(),
					emptySummary, Collections.emptyList(), emptySummary, emptySummary);
		}

		var findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		// The churn list supplies the three groups of the delta: added findings, findings in
		// changed code and removed findings.
		var findingDelta = FindingDelta.create(findingChurnList.getAddedFindings(),
				findingChurnList.getFindingsInChangedCode(), findingChurnList.getRemovedFindings());

		// The end of the range is passed so the findings are read as of that point.
		var extendedFindingDelta = ExtendedTrackedFindingUtils.fromFindingDelta(findingDelta, calculationInfo,
				findingsRetriever, range.end());

		// Filters run only after the delta is built, so the group path honours the same filter
		// settings as the path-based one.
		return FindingDeltaFilterUtils.applyFiltersToFindingDelta(filterSettings, calculationInfo, extendedFindingDelta);
	}

	private @NonNull Set<UserFullNameAndAliases> getGroupMembers(UserGroup userGroup) throws StorageException {
		var userIndex = openGlobalIndex(UserIndex.class);
		// mapWithException lets the StorageException from getUser pass through the mapping;
		// collecting into a set merges members with equal name and aliases.
		return CollectionUtils.mapWithException(userGroup.getUserNames(), userIndex::getUser).stream()
				.map(user -> new UserFullNameAndAliases(user.getFullName(), user.getAliases()))
				.collect(Collectors.toSet());
	}

	private @Nullable FindingChurnList calculateFindingChurnList(String uniformPath, TimeRange range,
			RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers) throws StorageException {
		// Gathers the commits in the range that touch the path, which are then narrowed to group
		// authors.
		var relevantCommits = getRelevantCommits(range.start(), range.end(), UniformPath.parse(uniformPath), false);
		// Keeps a commit only if its log author belongs to the group; every kept commit costs one
		// log index lookup.
		relevantCommits = CollectionUtils.filterWithException(relevantCommits, commitDescriptor -> isCommitAuthoredByGroupMember(
				commitDescriptor, repositoryLogIndex, groupMembers));

		// May return null, which the caller answers with an empty delta.
		return FindingsServiceUtils.getFindingChurnListForCommits(
				relevantCommits,
				this.openProjectIndex(FindingChurnListIndex.class, null));
	}

	private static boolean isCommitAuthoredByGroupMember(CommitDescriptor commitDescriptor,
			RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers) throws StorageException {
		var logEntry = repositoryLogIndex.getEntry(commitDescriptor);
		// A commit without a log entry has no known author, so it is left out instead of failing
		// the request.
		if (logEntry == null) {
			return false;
		}
		return isMemberOfGroup(groupMembers, logEntry.getAuthor());
	}

	/**
	 * A member matches when the author string equals the full name or appears among the aliases;
	 * for example, a member named "Ana Ruiz" with alias "aruiz" matches an author of either "Ana
	 * Ruiz" or "aruiz", but the full-name check uses String.equals, so "ana ruiz" does not match
	 * it.
	 */
	private static boolean isMemberOfGroup(Set<UserFullNameAndAliases> groupMembers, String findingCommitAuthor) {
		for (UserFullNameAndAliases member : groupMembers) {
			if (member.fullName.equals(findingCommitAuthor)) {
				return true;
			}
			if (member.aliases().contains(findingCommitAuthor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds only what the author check needs, so the full user object is not kept per member.
	 */
	private record UserFullNameAndAliases(String fullName, Set<String> aliases) {
	}

}
