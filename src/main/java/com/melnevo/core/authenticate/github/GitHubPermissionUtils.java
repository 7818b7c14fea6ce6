package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.Permission;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.DefaultProjectRoles;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Class to assign index rights based on GitHub repository collaborator rights. */
public class GitHubPermissionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Assigns permissions for GitHub repository collaborators to the repository's melnevo project. */
	public static void assignProjectPermissionsToCollaborators(List<Collaborator> collaborators,
			PublicProjectId projectId, IndexLayer indexLayer) throws StorageException {
		// A null list is treated like an empty one and grants nothing.
		if (collaborators == null) {
			return;
		}
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		for (Collaborator collaborator : collaborators) {
			// Only collaborators who already have a Melnevo user with the same login get a role;
			// others are skipped.
			if (userIndex.getUser(collaborator.getLogin()) != null) {
				assignProjectPermissionToCollaborator(projectId, collaborator, indexLayer);
			}
		}
	}

	/** Grant collaborator permissions for the given project. */
	public static void assignProjectPermissionToCollaborator(PublicProjectId projectId, Collaborator collaborator,
															 IndexLayer indexLayer) throws StorageException {
		Permission permissions = collaborator.getPermissions();
		// The branches are checked from strongest to weakest, so a collaborator gets only the
		// highest matching role: admin over push over pull. With none of the three, nothing is
		// assigned.
		if (permissions.isAdmin()) {
			assignProjectPermissions(collaborator.getLogin(), DefaultProjectRoles.PROJECT_ADMIN, projectId, indexLayer);
		} else if (permissions.hasPush()) {
			assignProjectPermissions(collaborator.getLogin(), DefaultProjectRoles.PROJECT_LEAD, projectId, indexLayer);
		} else if (permissions.hasPull()) {
			assignProjectPermissions(collaborator.getLogin(), DefaultProjectRoles.DEVELOPER, projectId, indexLayer);
		}
	}

	/** Assign the given project role to the given user. */
	public static void assignProjectPermissions(String username, ProjectRole repositoryRole, PublicProjectId projectId,
												IndexLayer indexLayer) throws StorageException {
		String role = repositoryRole.getReadableName();
		// Roles are granted through a per-project group named "<projectId>-<role name>", created
		// on first use.
		String userGroupName = StringUtils.addSuffix(projectId.toString(), "-", role);

		UserGroup userGroup = UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(), userGroupName);

		UserGroupUtils.addToGroup(userGroup, Collections.singleton(username), indexLayer.openGlobalIndex(UserIndex.class),
				indexLayer.openGlobalIndex(UserGroupIndex.class), indexLayer.getMessageBroker());
	}

	/**
	 * Checks if the given repository (with its full path, e.g. {@code <owner>/<repo_name>}) is public and assigns
	 * {@link DefaultProjectRoles#OBSERVER} roles for the given project to the given collaborators if that is the case.
	 */
	public static void assignObserverPermissionsIfRepositoryPublic(PublicProjectId projectId, String fullRepositoryPath,
																   String hostname, List<String> userNames,
																   IndexLayer indexLayer) {
		// Empty token: the public check is made without authentication.
		GitHubRequestClient client = new GitHubRequestClient("", hostname);

		Future<Boolean> isProjectPublic = client.isProjectPublic(fullRepositoryPath);
		try {
			// Only a confirmed public repository leads to observer roles; a failed lookup logs a
			// warning and assigns nothing.
			if (!GitHubRequestClient.getWithTimeout(isProjectPublic)) {
				return;
			}
		} catch (ExecutionException e) {
			LOGGER.warn("Failed to determine if project " + fullRepositoryPath +
					" is public. No OBSERVER permissions assigned to repository.");
			return;
		}

		for (String user : userNames) {
			if (userNeedsProjectPermissions(projectId, user, indexLayer)) {
				try {
					assignProjectPermissions(user, DefaultProjectRoles.OBSERVER, projectId, indexLayer);
				} catch (StorageException ex) {
					LOGGER.warn("Failed to assign OBSERVER role to user " + user + " for public repository " +
							fullRepositoryPath);
				}
			}
		}
	}

	/**
	 * Checks whether a user is a member of the GitHub application's user group and does not yet have any of the
	 * MelnevoIO project roles for the given project.
	 */
	public static boolean userNeedsProjectPermissions(PublicProjectId projectId, String melnevoLoginName,
													  IndexLayer indexLayer) {
		try {
			GlobalStorageSystem storageSystem = indexLayer.openGlobalStorageSystem();
			List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubUtils.loadAllConfiguredApplications(
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
			// Exactly one configured GitHub application is assumed; its groups value names the
			// group users must belong to.
			assert gitHubApplicationDescriptions.size() == 1;
			UserGroup melnevoIOGithub = UserGroupUtils.getOrCreateUserGroup(storageSystem,
					gitHubApplicationDescriptions.get(0).groups);

			if (!melnevoIOGithub.getUserNames().contains(melnevoLoginName)) {
				return false;
			}
		} catch (StorageException e) {
			// membership cannot be confirmed
			return false;
		}

		// A user already in any of the MelnevoIO role groups for the project needs no further
		// permission; storage errors for one role are ignored and treated as not a member.
		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			try {
				UserGroup melnevoIOGroup = UserGroupUtils.getOrCreateUserGroup(
						indexLayer.openGlobalStorageSystem(),
						StringUtils.addSuffix(projectId.toString(), "-", role.getReadableName()));

				if (melnevoIOGroup.getUserNames().contains(melnevoLoginName)) {
					return false;
				}
			} catch (StorageException e) {
				// ignored
			}
		}
		// True only if the user passed the membership check and holds none of the roles.
		return true;
	}
}
