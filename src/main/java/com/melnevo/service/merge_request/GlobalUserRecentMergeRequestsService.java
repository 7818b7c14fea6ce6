/*
 * Builds the current user's list of at most seven recent, still-open merge requests across every
 * project the user may see. For each visible project that has a recent-merge-request index and at
 * least one voting connector, it reads the identifiers the user recently interacted with and loads
 * each merge request. It keeps a merge request only if it is open, its repository path matches a
 * voting connector and the user holds a role the user's options ask for, then wraps it with
 * project, role, newest voting record and finding counts. The entries are deduplicated by
 * identifier, sorted by newest update first and truncated.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserInfo;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestFindingCount;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.user.RecentMergeRequestsOption;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.issues.MelnevoUserAliasResolver;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

/**
 * Returns the current user's recent merge requests across all projects visible to the user.
 */
@Path("api/recent/merge-requests")
public class GlobalUserRecentMergeRequestsService extends ApiBase {

	/**
	 * The cap is applied after deduplication and sorting, so only the seven most recently updated
	 * entries are returned.
	 */
	private static final int MAX_RECENT_MERGE_REQUESTS = 7;
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	@Operation(summary = "Get user's recent merge requests", description = "Returns recent merge requests for the current user.", tags = "Merge Requests")
	public List<ExtendedMergeRequestWithProjectAndRole> getUserMergeRequests() throws StorageException {
		// Visibility follows the caller's permissions, so projects the user cannot see never
		// contribute entries.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), List.of());
		List<RecentMergeRequestDeduplication.RankedMergeRequest> ranked = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// Computed once per request from the user's options and reused for every project; if the
		// user enabled none of the three options, the set is empty and every merge request is
		// skipped later.
		EnumSet<EMergeRequestUserRole> requestedRoles = getRequestedRoles();
		for (PublicProjectId projectId : projects) {
			// the merge requests are filtered by connectors of a project -> no voting connectors means no merge
			// requests for the project
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			// Projects without the per-user recent index are skipped before any configuration is
			// read.
			if (!projectStorageSystem.hasIndex(UserRecentMergeRequestsIndex.class)) {
				continue;
			}
			List<ConnectorConfiguration> voteSupportingConnectors = getVoteSupportingConnectors(projectStorageSystem);
			if (voteSupportingConnectors.isEmpty()) {
				continue;
			}

			// Only merge requests the user recently interacted with in this project are
			// considered, not every open merge request of the project.
			List<MergeRequestIdentifier> recentMergeRequests = getRecentMergeRequests(projectStorageSystem, getUser());
			String projectName = projectIndex.findProjectName(projectId);
			ranked.addAll(getUserMergeRequestsForProject(projectId, projectName, recentMergeRequests, userAliasResolver,
					requestedRoles, voteSupportingConnectors));
		}

		// The same MR can exist under multiple projects. Keep only one entry per MergeRequestIdentifier, preferring
		// the higher connector tier.
		Collection<RecentMergeRequestDeduplication.RankedMergeRequest> deduplicated = RecentMergeRequestDeduplication
				.deduplicateByIdentifier(ranked);

		// Sorts by the merge request's updatedAt in descending order, with null timestamps after
		// all dated ones; with eight candidates of which one has no timestamp, that one is the
		// entry dropped by the limit of seven.
		return deduplicated.stream().map(RecentMergeRequestDeduplication.RankedMergeRequest::entry)
				.sorted(Comparator.comparing(mr -> mr.getMergeRequest().updatedAt,
						Comparator.nullsLast(Comparator.reverseOrder())))
				.limit(MAX_RECENT_MERGE_REQUESTS).toList();
	}

	/**
	 * Opens the project's per-user recent merge request index and keeps only the identifier of
	 * each timestamped interaction, discarding its timestamp.
	 */
	private static List<MergeRequestIdentifier> getRecentMergeRequests(CommitResolvingStorageSystem projectStorageSystem,
			User user) throws StorageException {
		UserRecentMergeRequestsIndex userRecentMergeRequestsIndex = projectStorageSystem
				.openProjectIndex(UserRecentMergeRequestsIndex.class, null);
		return userRecentMergeRequestsIndex.getRecentMergeRequests(user).stream()
				.map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * @return merge requests in a project that match the given roles the current user has.
	 */
	private List<RecentMergeRequestDeduplication.RankedMergeRequest> getUserMergeRequestsForProject(PublicProjectId projectId,
																									 String projectName, List<MergeRequestIdentifier> recentMergeRequests,
																									 MelnevoUserAliasResolver userAliasResolver,
																									 EnumSet<EMergeRequestUserRole> requestedRoles,
																									 List<ConnectorConfiguration> voteSupportingConnectors) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		// A project whose merge request index is missing contributes nothing, even when it has
		// recent identifiers.
		if (!projectStorageSystem.hasIndex(MergeRequestIndex.class)) {
			return List.of();
		}
		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = projectStorageSystem.openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = projectStorageSystem
				.openProjectIndex(MergeRequestDeltaIndex.class, null);
		List<RecentMergeRequestDeduplication.RankedMergeRequest> result = new ArrayList<>();
		for (MergeRequestIdentifier mergeRequestIdentifier : recentMergeRequests) {
			Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
			// Identifiers whose merge request is no longer in the index, or whose merge request is
			// not open, are dropped; the emptiness check runs first so get is never called on an
			// empty Optional.
			if (mergeRequest.isEmpty() || !mergeRequest.get().isOpen()) {
				continue;
			}

			// The tier of the highest matching connector is stored with the entry, so
			// deduplication can prefer the copy from the better tier when the same merge request
			// appears in several projects.
			Optional<ConnectorConfiguration> bestMatchingConnector = RecentMergeRequestDeduplication
					.findHighestTierMatchingConnector(mergeRequest.get().getRepositoryPath(), voteSupportingConnectors);
			if (bestMatchingConnector.isEmpty()) {
				continue;
			}

			EnumSet<EMergeRequestUserRole> assignedRoles = determineAssignedRoles(getUser(), mergeRequest.get(),
					userAliasResolver);
			// Keeps only the roles the user both holds and asked to see; for example, a user who
			// is author and reviewer but only enabled reviewer entries gets {REVIEWER}, and the
			// entry is labelled reviewer, not author.
			HashSet<EMergeRequestUserRole> requestedAndAssignedRoles = CollectionUtils
					.intersectionSet(requestedRoles, assignedRoles);
			if (requestedAndAssignedRoles.isEmpty()) {
				// not requested by user
				continue;
			}

			ExtendedMergeRequestWithProjectAndRole entry = createExtendedMergeRequest(projectId, projectName,
					mergeRequest.get(), votingRecordIndex, mergeRequestDeltaIndex,
					determineFinalRoleAssignment(requestedAndAssignedRoles));
			result.add(new RecentMergeRequestDeduplication.RankedMergeRequest(entry,
					RecentMergeRequestDeduplication.connectorTier(bestMatchingConnector.get())));
		}
		return result;
	}

	/**
	 * Returns the connectors of the project's configuration that are voting connectors; an
	 * unconfigured project yields an empty list, which makes the caller skip that project.
	 */
	private static List<ConnectorConfiguration> getVoteSupportingConnectors(
			CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			// project is not configured
			return List.of();
		}

		return CollectionUtils.filter(projectConfiguration.getConnectors(), VotingConnectorUtils::isVotingConnector);
	}

	/**
	 * Builds the requested role set from the three show options stored for the current username,
	 * adding one role for each option that is switched on.
	 */
	private EnumSet<EMergeRequestUserRole> getRequestedRoles() throws StorageException {
		var result = EnumSet.noneOf(EMergeRequestUserRole.class);
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		RecentMergeRequestsOption recentMergeRequestsOption = RecentMergeRequestsOption
				.getRecentMergeRequestsOption(userOptionIndex, getUser().getUsername());
		if (recentMergeRequestsOption.showMergeRequestsWhereAuthor) {
			result.add(EMergeRequestUserRole.AUTHOR);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereAssignee) {
			result.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereReviewer) {
			result.add(EMergeRequestUserRole.REVIEWER);
		}
		return result;
	}

	/**
	 * Matches on resolved usernames, so aliases from the merge-request platform map to the
	 * Melnevo user. An empty result is logged as an error but still returned; the caller then
	 * skips the merge request.
	 */
	private static EnumSet<EMergeRequestUserRole> determineAssignedRoles(User user, MergeRequest mergeRequest,
			MelnevoUserAliasResolver userAliasResolver) {
		MergeRequestUserResolution mergeRequestUserResolution = userAliasResolver
				.resolveAllMergeRequestUsers(mergeRequest);
		String username = user.getUsername();
		var roles = EnumSet.noneOf(EMergeRequestUserRole.class);
		// The current username is the receiver of equals, so a resolved author without a username
		// simply fails to match.
		if (username.equals(mergeRequestUserResolution.author().username())) {
			roles.add(EMergeRequestUserRole.AUTHOR);
		}
		if (containsUser(mergeRequestUserResolution.assignees(), username)) {
			roles.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (containsUser(mergeRequestUserResolution.reviewers(), username)) {
			roles.add(EMergeRequestUserRole.REVIEWER);
		}
		if (roles.isEmpty()) {
			LOGGER.error("Could not determine user role for {} in merge request {}", user, mergeRequest);
		}
		return roles;
	}

	/**
	 * True if any resolved user carries exactly this username; an empty list yields false.
	 */
	private static boolean containsUser(List<UserInfo> userInfos, String username) {
		return userInfos.stream().anyMatch(userInfo -> username.equals(userInfo.username()));
	}

	/**
	 * Collapses several held roles to one label by fixed precedence: author, then assignee, then
	 * reviewer, so {ASSIGNEE, REVIEWER} becomes ASSIGNEE. The caller only passes a non-empty
	 * intersection, which satisfies the assertion.
	 */
	private static EMergeRequestUserRole determineFinalRoleAssignment(Set<EMergeRequestUserRole> assignedRoles) {
		CCSMAssert.isNotEmpty(assignedRoles,
				"assigned roles may not be empty for a recent merge request of a user");
		if (assignedRoles.contains(EMergeRequestUserRole.AUTHOR)) {
			return EMergeRequestUserRole.AUTHOR;
		}

		if (assignedRoles.contains(EMergeRequestUserRole.ASSIGNEE)) {
			return EMergeRequestUserRole.ASSIGNEE;
		}

		if (assignedRoles.contains(EMergeRequestUserRole.REVIEWER)) {
			return EMergeRequestUserRole.REVIEWER;
		}

		// just choose any role...
		return assignedRoles.stream().findFirst().orElseThrow();
	}

	private static ExtendedMergeRequestWithProjectAndRole createExtendedMergeRequest(PublicProjectId projectId,
			String projectName, MergeRequest mergeRequest, VotingRecordIndex votingRecordIndex,
			MergeRequestDeltaIndex mergeRequestDeltaIndex, EMergeRequestUserRole role) throws StorageException {
		// The voting record is found by the merge request's source branch, not by its identifier,
		// taking the newest record for that branch.
		VotingRecord votingRecord = votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch());

		// Finding counts stay null when no delta exists for this merge request; the transport
		// constructor marks that parameter as nullable.
		MergeRequestFindingCount findingCounts = mergeRequestDeltaIndex.getDelta(mergeRequest.identifier)
				.map(MergeRequestDeltaIndex.MergeRequestDelta::findingCounts).orElse(null);

		return new ExtendedMergeRequestWithProjectAndRole(mergeRequest, votingRecord, findingCounts, projectId,
				projectName, role);
	}

	/**
	 * Declaration order AUTHOR, ASSIGNEE, REVIEWER matches the precedence used when choosing the
	 * final role, and EnumSet iterates in this same order.
	 */
	@ExportToTypeScript
	public enum EMergeRequestUserRole {
		AUTHOR("Author"), ASSIGNEE("Assignee"), REVIEWER("Reviewer");

		private final String displayName;

		EMergeRequestUserRole(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Transport class for merge request across project boundaries.
	 */
	public static class ExtendedMergeRequestWithProjectAndRole extends ExtendedMergeRequest {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private final PublicProjectId projectId;

		@JsonProperty
		private final String projectName;

		@JsonProperty
		private final EMergeRequestUserRole role;

		/**
		 * Jackson builds instances through this constructor, so project id, project name and role
		 * are restored on deserialization together with the inherited merge request, voting record
		 * and finding counts.
		 */
		@JsonCreator
		public ExtendedMergeRequestWithProjectAndRole(@JsonProperty MergeRequest mergeRequest,
				@JsonProperty VotingRecord votingRecord,
				@JsonProperty @Nullable MergeRequestFindingCount findingCounts,
				@JsonProperty PublicProjectId projectId, @JsonProperty String projectName,
				@JsonProperty EMergeRequestUserRole role) {
			super(mergeRequest, votingRecord, findingCounts);
			this.projectId = projectId;
			this.projectName = projectName;
			this.role = role;
		}

		public PublicProjectId getProjectId() {
			return projectId;
		}

		public String getProjectName() {
			return projectName;
		}

		public EMergeRequestUserRole getRole() {
			return role;
		}

		/**
		 * Extends the parent's equality with project id, project name and role, so the same merge
		 * request listed under two projects gives two unequal entries.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ExtendedMergeRequestWithProjectAndRole))
				return false;
			if (!super.equals(o)) {
				return false;
			}
			ExtendedMergeRequestWithProjectAndRole that = (ExtendedMergeRequestWithProjectAndRole) o;
			return Objects.equals(projectId, that.projectId) && Objects.equals(projectName, that.projectName)
					&& role == that.role;
		}

		@Override
		public int hashCode() {
			// Mixes the parent hash with the same three fields compared in equals, so equal
			// objects always produce equal hashes.
			return Objects.hash(super.hashCode(), projectId, projectName, role);
		}
	}

}
