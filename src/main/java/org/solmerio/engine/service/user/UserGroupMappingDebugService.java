/*
 * Reports and repairs disagreement between the user lists stored on groups in the UserGroupIndex
 * and the group ids stored in user profiles in the UserIndex. Both endpoints first call setup,
 * which loads every group and user into the shared fields, and the four detection methods then
 * read only those in-memory maps, so they can only run after setup. The GET endpoint just formats
 * the four findings. The POST endpoint also rewrites the affected users and groups and appends a
 * warning about externally synchronized groups. Unknown references are removed and one-sided
 * memberships are completed on the other side, so membership ends up as the union of both views.
 */
package org.solmerio.engine.service.user;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for inconsistent group/user mappings and missing users in groups or vice versa.
 * It only adds missing group-memberships to user profiles and missing users to groups.
 * It is not guarded against concurrent changes to user profiles or groups!
 */
@Path("api/debug/user-group-mapping")
public class UserGroupMappingDebugService extends ApiBase {
	/**
	 * Index handles and the snapshots filled by setup; every other method reads these, so they are
	 * null or stale until setup has run.
	 */
	private UserIndex userIndex;
	private UserGroupIndex groupIndex;
	private Map<String, UserGroup> groupIndexEntries;
	private Map<String, User> userIndexEntries;

	@GET
	@Operation(summary = "Get inconsistent user-group mappings", description = "Returns inconsistent user-group mappings."
			+ "It only adds missing group-memberships to user profiles and missing users to groups."
			+ "and is not guarded against concurrent changes to user profiles or groups!", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String getInconsistentUserGroupMappings() throws StorageException {
		// Must run first, because the detection methods below dereference the snapshot maps.
		setup();

		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();

		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();

		return generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles);
	}

	@POST
	@Operation(summary = "Fix inconsistent user-group mappings", description = "Fixes and returns inconsistent user-group mappings. "
			+ "This does not change permissions of users or groups. " + "The service only adds missing group-memberships to user profiles "
			+ "and missing users to groups and is not guarded against concurrent changes to user profiles or groups!", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String fixInconsistentUserGroupMappings() throws StorageException {
		setup();

		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();

		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();

		// Fixing works from sets computed on the snapshot before any write, so the report below
		// lists what was found, not what is left.
		String message = fixInconsistencies(unknownUsersInGroups, missingGroupsInUserProfiles, missingUsersInGroups,
				unknownGroupsInUserProfiles);

		return generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles) + message;
	}

	/** load required indices */
	private void setup() throws StorageException {
		userIndex = openGlobalIndex(UserIndex.class);
		groupIndex = openGlobalIndex(UserGroupIndex.class);
		// The keys of these maps are compared directly against the user names listed in groups and
		// the group ids listed in profiles.
		groupIndexEntries = groupIndex.getAllUserGroups().toMap();
		userIndexEntries = userIndex.getAllEntries().toMap();
	}

	private String fixInconsistencies(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingGroupsInUserProfiles, SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles) throws StorageException {

		// Profiles drop group ids that have no group and gain groups that already list the user;
		// groups drop users absent from the user index and gain users whose profile names them.
		fixInconsistentUserProfiles(unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
		Set<String> externallySynchronizedUpdatedGroups = fixInconsistentGroups(unknownUsersInGroups, missingUsersInGroups);

		// Only groups whose authentication tool is not MELNEVO end up in this set, so plain
		// internal groups never trigger the warning.
		if (!externallySynchronizedUpdatedGroups.isEmpty()) {
			return "\n\nWarning!\n\n" + "Fixed inconsistent groups synchronized form third party authentication tools."
					+ " Please synchronize groups and users again via the groups and users page in the UI."
					+ "\n\nGroups: " + externallySynchronizedUpdatedGroups;
		}
		return "";
	}

	private void fixInconsistentUserProfiles(SetMap<String, String> toRemove, SetMap<String, String> toAdd) throws StorageException {
		List<User> changedUsers = new ArrayList<>();
		// Every key is an existing user: unknown groups are collected per indexed user, and
		// missing groups only for users the filter found in the index, so the lookup below cannot
		// return null.
		for (String userName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			User user = userIndexEntries.get(userName);
			// The removal and addition sets never overlap, since one holds ids absent from the
			// group index and the other holds names taken from it.
			Set<String> groupNames = new HashSet<>(user.getGroupIds());
			groupNames.removeAll(toRemove.getCollectionOrEmpty(userName));
			groupNames.addAll(toAdd.getCollectionOrEmpty(userName));
			user.setGroupIds(groupNames);
			changedUsers.add(user);
		}
		// All changed users are written in one call with the service's message broker; the call
		// still happens when the list is empty.
		userIndex.setUsers(changedUsers, this.serviceInfo.getMessageBroker());
	}

	private Set<String> fixInconsistentGroups(SetMap<String, String> toRemove, SetMap<String, String> toAdd)
			throws StorageException {
		List<UserGroup> updatedGroups = new ArrayList<>();
		Set<String> externallySynchronizedUpdatedGroups = new HashSet<>();

		// Both inputs are keyed by groups taken from groupIndexEntries, so the lookup always finds
		// a group.
		for (String groupName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			UserGroup group = groupIndexEntries.get(groupName);
			Set<String> userNames = new HashSet<>(group.getUserNames());

			// Any tool other than MELNEVO counts as external, including groups that are only
			// gaining members.
			if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
				externallySynchronizedUpdatedGroups.add(groupName);
			}

			// Example: group dev lists alice and ghost, ghost is not in the user index, and bob's
			// profile names dev; dev ends with alice and bob.
			userNames.removeAll(toRemove.getCollectionOrEmpty(groupName));
			userNames.addAll(toAdd.getCollectionOrEmpty(groupName));

			group.setUserNames(userNames);
			updatedGroups.add(group);
		}

		// Written even when no group changed, in which case the list is empty.
		groupIndex.setGroups(updatedGroups);
		return externallySynchronizedUpdatedGroups;
	}

	private static String generateResultMessage(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingUsersInGroups, SetMap<String, String> unknownGroupsInUserProfiles,
			SetMap<String, String> missingGroupsInUserProfiles) {
		StringBuilder stringBuilder = new StringBuilder();

		// Counts individual pairs, not keys: one group with two unknown users plus one profile
		// missing one group gives 3 issues.
		int numIssues = unknownUsersInGroups.getValueCount() + missingUsersInGroups.getValueCount()
			+ unknownGroupsInUserProfiles.getValueCount() + missingGroupsInUserProfiles.getValueCount();
		stringBuilder.append("Found ").append(numIssues)
			.append(
					" issues.\nPlease use fixInconsistentUserGroupMappings service to automatically fix these issues.\n\n");

		stringBuilder.append("Groups\n");
		appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users", "Unknown users in group ", stringBuilder);
		appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users", "Users missing in group ", stringBuilder);
		stringBuilder.append("User Profiles\n");
		appendCategoryToStringBuilder(unknownGroupsInUserProfiles, "Unknown Groups", "Unknown groups in user profile ",
				stringBuilder);
		appendCategoryToStringBuilder(missingGroupsInUserProfiles, "Missing Groups", "Groups missing in user profile ",
				stringBuilder);

		return stringBuilder.toString();
	}

	private static void appendCategoryToStringBuilder(SetMap<String, String> messageCategoryElements, String category,
			String messagePrefix, StringBuilder stringBuilder) {
		stringBuilder.append("\t").append(category).append("\n");
		// Keys and values are sorted so the report has a stable order between runs.
		for (String key : CollectionUtils.sort(messageCategoryElements.getKeys())) {
			List<String> value = CollectionUtils.sort(messageCategoryElements.getCollection(key));
			stringBuilder.append("\t\t").append(messagePrefix).append(key).append(": ").append(StringUtils.concat(value, ", "))
					.append("\n");
		}
		// Marks an empty category explicitly instead of leaving its heading bare.
		if (messageCategoryElements.size() == 0) {
			stringBuilder.append("\t\tnone\n");
		}
	}

	/** returns a set map containing a mapping of groups to user names of users that are in a group but not in the {@link UserIndex} */
	private SetMap<String, String> getUnknownUsersInGroups() {
		SetMap<String, String> unknownUsersInGroups = new SetMap<>();

		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// A group member counts as unknown when no user of that name exists in the user index.
			group.getValue().getUserNames().stream()
					.filter(username -> userIndexEntries.get(username) == null)
					.forEach(username -> unknownUsersInGroups.add(groupName, username));
		}
		return unknownUsersInGroups;
	}

	/** returns a set map containing a mapping of user names to groups that contain the user, but are missing in the user's profile */
	private SetMap<String, String> getMissingGroupsInUserProfiles() {
		SetMap<String, String> missingGroupsInUserProfiles = new SetMap<>();
		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// Users missing from the user index are skipped here because getUnknownUsersInGroups
			// already reports them, so each pair lands in exactly one category.
			group.getValue().getUserNames().stream()
					.filter(username -> userIndexEntries.get(username) != null
							&& !userIndexEntries.get(username).getGroupIds().contains(groupName))
					.forEach(username -> missingGroupsInUserProfiles.add(username, groupName));
		}
		return missingGroupsInUserProfiles;
	}

	/** returns a set map containing a mapping of users to group IDs of a group which is not part of the {@link UserGroupIndex} */
	private SetMap<String, String> getUnknownGroupsInUserProfiles() {
		SetMap<String, String> unknownGroupsInUserProfiles = new SetMap<>();
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			// A profile's group id counts as unknown when no group of that name exists in the
			// group index.
			user.getValue().getGroupIds().stream()
					.filter(groupName -> groupIndexEntries.get(groupName) == null)
					.forEach(groupName -> unknownGroupsInUserProfiles.add(userName, groupName));
		}
		return unknownGroupsInUserProfiles;
	}

	/** returns a set map containing a mapping of groups to users that are mentioned in a user profile, but are not part of the group */
	private SetMap<String, String> getMissingUsersInGroups() {
		SetMap<String, String> missingUsersInGroups = new SetMap<>();
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			// Unknown group ids are skipped here because getUnknownGroupsInUserProfiles reports
			// them, and the result is keyed by group so the fix can update each group once.
			user.getValue().getGroupIds().stream()
					.filter(groupName -> groupIndexEntries.get(groupName) != null
							&& !groupIndexEntries.get(groupName).getUserNames().contains(userName))
					.forEach(groupName -> missingUsersInGroups.add(groupName, userName));
		}
		return missingUsersInGroups;
	}

}
