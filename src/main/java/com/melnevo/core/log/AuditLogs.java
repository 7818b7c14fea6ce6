/*
 * Writes audit events to a Log4j logger at info level. The authentication methods log the username
 * they are given, escaped. Every other event method builds a message and passes it to
 * logWithUsername. That method reads the acting user from the Log4j thread context and maps an
 * anonymized name back to its clear name through a per-thread table filled by
 * registerDeanonymizationHint. It then appends that name, or marks the event as a system job. A
 * hint only affects later log calls made on the same thread that registered it.
 */
package com.melnevo.core.log;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserGroup;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NonNull;

/**
 * A collection of methods for logging of events that are relevant to audits.
 */
public class AuditLogs {

	/**
	 * With no argument, getLogger names the logger after the calling class, so all audit records
	 * share one logger name that can be routed separately.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Thread context field holding the name of the acting user. For anonymized users this field will contain the
	 * anonymized username.
	 *
	 * @see AuditLogs#logWithUsername(String)
	 */
	public static final String THREAD_CONTEXT_USERNAME_FIELD = "username";

	/**
	 * This key is present in the thread context only while logWithUsername writes its single
	 * record, so a layout that prints it sees the clear name for that record alone.
	 */
	private static final String THREAD_CONTEXT_CLEAR_USERNAME_FIELD = "clearUsername";

	/**
	 * withInitial gives each thread its own empty HashMap on its first get, so a hint registered
	 * on one thread never changes logs on another, and the map needs no synchronization.
	 */
	private static final ThreadLocal<Map<String, String>> ANONYMIZED_TO_CLEAR_USERNAME =
			ThreadLocal.withInitial(HashMap::new);

	/** The basic permissions whose failed checks are logged. */
	private static final Set<EBasicPermission> LOGGED_FAILED_BASIC_PERMISSIONS =
			CollectionUtils.asUnmodifiable(EnumSet.of(EBasicPermission.EDIT_ROLES));

	/** The global permissions whose failed checks are logged. */
	private static final Set<EGlobalPermission> LOGGED_FAILED_GLOBAL_PERMISSIONS =
			CollectionUtils.asUnmodifiable(
					EnumSet.of(EGlobalPermission.EDIT_ROLES, EGlobalPermission.EDIT_GLOBAL_ROLES,
							EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS));

	/** The project permissions whose failed checks are logged. */
	private static final Set<EProjectPermission> LOGGED_FAILED_PROJECT_PERMISSIONS =
			CollectionUtils.asUnmodifiable(EnumSet.of(EProjectPermission.EDIT_ROLES));

	// ---------------------------------------------------------------------------------
	//  Backend AUTHENTICATION events
	// ---------------------------------------------------------------------------------

	public static void userAuthentication(String username) {
		// escapeJava turns control characters into escape sequences, so a name containing a
		// newline is logged as a literal backslash-n on one line instead of starting a forged
		// second line.
		LOGGER.info("User {} has been successfully authenticated.", StringEscapeUtils.escapeJava(username));
	}

	public static void failedUserAuthentication(String username) {
		LOGGER.info("User {} has failed to authenticate.", StringEscapeUtils.escapeJava(username));
	}

	public static void userLogout(String username) {
		LOGGER.info("User {} successfully logged out", StringEscapeUtils.escapeJava(username));
	}

	public static void accessKeyCreated(String forUsername) {
		// forUsername is the affected account; the acting user is appended separately, giving e.g.
		// "Created access key for user alice (acting user: bob)".
		logWithUsername("Created access key for user " + forUsername);
	}

	public static void accessKeysRemoved(String forUsername, int numberRemoved) {
		logWithUsername("Removed " + numberRemoved + " access key(s) for user " + forUsername);
	}

	// ---------------------------------------------------------------------------------
	//  Backend events of admins
	// ---------------------------------------------------------------------------------

	public static void globalLogDeletion(String logName) {
		logWithUsername("Deleted global " + logName);
	}

	public static void projectLogDeletion(String logName, PublicProjectId projectId) {
		logWithUsername("Deleted " + logName + " of project " + projectId);
	}

	public static void passwordChanged(@NonNull String username) {
		logWithUsername("Changed password for user " + username);
	}

	public static void createNewUser(@NonNull String username) {
		logWithUsername("Created user " + username);
	}

	public static void refusedUserOverwrite(@NonNull String username, String existingAuthenticationSource,
			String synchronizationSource) {
		logWithUsername("Refused to overwrite existing user " + username + " (authentication source '"
				+ existingAuthenticationSource + "') during synchronization from '" + synchronizationSource + "'");
	}

	public static void deleteUser(@NonNull String username) {
		logWithUsername("Deleted user " + username);
	}

	public static void addUserToGroup(@NonNull String username, String groupName) {
		logWithUsername("Added user " + username + " to group " + groupName);
	}

	public static void updateGroup(UserGroup existingGroup, UserGroup updatedGroup) {
		// The set difference existing minus updated yields the removed users, and the call below
		// reverses it; for existing {a, b} and updated {b, c} this gives removed {a} and new {c}.
		Set<String> usersNoLongerInGroup = CollectionUtils.subtract(existingGroup.getUserNames(),
				updatedGroup.getUserNames());
		Set<String> newUsersInGroup = CollectionUtils.subtract(updatedGroup.getUserNames(),
				existingGroup.getUserNames());
		// The record spans three lines; an empty difference joins to an empty string, so e.g.
		// "Removed users: " is logged with nothing after it.
		logWithUsername("Updating group " + updatedGroup.getName() + "\n" +
				"New users: " + String.join(", ", newUsersInGroup) + "\n" +
				"Removed users: " + String.join(", ", usersNoLongerInGroup));
	}

	public static void removeUserFromGroup(@NonNull String username, String groupName) {
		logWithUsername("Removed user " + username + " from group " + groupName);
	}

	public static void createUserGroup(String name, UnmodifiableSet<String> userNames) {
		// The set is rendered through its own toString, not joined like the group update message.
		logWithUsername("Created user group " + name + " with initial users " + userNames);
	}

	public static void deleteUserGroup(String name) {
		logWithUsername("Deleted user group " + name);
	}

	public static void renameGroup(String oldUserGroupName, String newUserGroupName) {
		logWithUsername("Renamed user group " + oldUserGroupName + " to " + newUserGroupName);
	}

	public static void backupCreated(String id) {
		logWithUsername("Created backup with id " + id);
	}

	public static void backupImported(String backupId) {
		logWithUsername("Imported backup with id " + backupId);
	}

	public static void remoteBackupImportRequested(String remoteUrl) {
		logWithUsername("Requested a backup from remote instance " + remoteUrl + " for an import");
	}

	public static void remoteBackupProjectsListed(String remoteUrl) {
		logWithUsername("Listed the projects of remote instance " + remoteUrl + " for a backup import");
	}

	public static void deletedServerOption(String optionId) {
		logWithUsername("Deleted server option " + optionId);
	}

	public static void editServerOptions() {
		logWithUsername("Edited server options");
	}

	public static void projectDeleted(String projectId) {
		logWithUsername("Deleted project " + projectId);
	}

	public static void createdProject(String projectId) {
		logWithUsername("Created project " + projectId);
	}

	public static void projectConfigChanged(String projectId, boolean triggersReanalysis) {
		// Only the wording differs; both branches log through the same acting-user path.
		if (triggersReanalysis) {
			logWithUsername("Changed project configuration of project " + projectId
					+ ", which triggered a re-analysis");
		} else {
			logWithUsername("Changed project configuration of project " + projectId
					+ " without re-analysis");
		}
	}

	public static void reanalysisTriggered(String projectId) {
		logWithUsername("Triggered re-analysis for project " + projectId);
	}

	public static void externalStorageMigrationTriggered(String projectId, String externalStorageId) {
		logWithUsername("Triggered migration of project " + projectId + " to external storage "
				+ externalStorageId);

	}

	public static void externalStorageMigrationStopped(String projectId, String externalStorageId) {
		logWithUsername("Stopped migration of project " + projectId + " to external storage "
				+ externalStorageId);
	}

	public static void externalStorageMigrationResetTriggered(String projectId, String externalStorageId) {
		logWithUsername("Triggered reset of the migration of project " + projectId + " to external storage "
				+ externalStorageId);
	}

	public static void permissionUpdate(String updateMessage) {
		// The caller supplies the whole description, and only the acting-user suffix is added.
		logWithUsername(updateMessage);
	}

	public static void failedBasicPermissionCheck(EBasicPermission basicPermission, String message) {
		// A failed check is logged only if the permission is in the fixed set; for example an
		// EDIT_ROLES failure is logged, while a failure for any other basic permission is silently
		// dropped.
		if (LOGGED_FAILED_BASIC_PERMISSIONS.contains(basicPermission)) {
			logWithUsername(message);
		}
	}

	public static void failedGlobalPermissionCheck(EGlobalPermission globalPermission, String message) {
		// Only four global permissions qualify: EDIT_ROLES, EDIT_GLOBAL_ROLES, CREATE_USERS and
		// CREATE_GROUPS.
		if (LOGGED_FAILED_GLOBAL_PERMISSIONS.contains(globalPermission)) {
			logWithUsername(message);
		}
	}

	public static void failedProjectPermissionCheck(EProjectPermission projectPermission, String message) {
		// Here, too, only EDIT_ROLES among the project permissions produces a record.
		if (LOGGED_FAILED_PROJECT_PERMISSIONS.contains(projectPermission)) {
			logWithUsername(message);
		}
	}

	/**
	 * Logs the given message with the username from the thread context. If the user name field is missing from the
	 * context, this indicates that a system job run this action, which is thus marked in the log message.
	 */
	private static void logWithUsername(String message) {
		// The finally block removes the clear-name key even if logging throws, so it cannot linger
		// into unrelated records on this thread.
		try {
			String username = ThreadContext.get(THREAD_CONTEXT_USERNAME_FIELD);
			if (username == null) {
				// A missing username means no user context was set on this thread, e.g. "Deleted
				// project p1 (system job)".
				message += " (system job)";
			} else {
				// getOrDefault falls back to the name itself, so a user without a registered hint
				// is logged under the name found in the context.
				String clearUsername = ANONYMIZED_TO_CLEAR_USERNAME.get().getOrDefault(username, username);
				// The key is put before LOGGER.info so the record carries the resolved name in its
				// context data as well as in the message text.
				ThreadContext.put(THREAD_CONTEXT_CLEAR_USERNAME_FIELD, clearUsername);
				message += " (acting user: " + clearUsername + ")";
			}
			LOGGER.info(message);
		} finally {
			// This also runs on the system-job branch, where nothing was put, so the key is never
			// left behind.
			ThreadContext.remove(THREAD_CONTEXT_CLEAR_USERNAME_FIELD);
		}
	}

	/**
	 * Saves the given information, so that in all subsequent logs in the current thread, the acting user
	 * {@code anonymousUsername} will be logged as {@code originalUsername}.
	 * <p>
	 * This method will only affect the current thread, so any future calls made in another thread, will <b>not</b> be
	 * substituted.
	 */
	public static void registerDeanonymizationHint(@NonNull String anonymousUsername, @NonNull String originalUsername) {
		// A second hint for the same anonymous name replaces the first, and only later
		// logWithUsername calls on this thread use it.
		ANONYMIZED_TO_CLEAR_USERNAME.get().put(anonymousUsername, originalUsername);
	}
}
