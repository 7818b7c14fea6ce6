/*
 * Periodically aligns each project's Melnevo IO role groups with the collaborators of its GitHub
 * repository. A first pass, run over all projects in parallel, derives the repository from the
 * project name and starts a collaborator request with the owner's stored token; projects whose
 * request could not be started are left out. A second, sequential pass waits on each request,
 * empties the project's role groups, assigns roles from the collaborators and grants observer
 * access to all users when the repository is public. Both the request and the observer step expect
 * exactly one configured GitHub App.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubPermissionUtils;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.DefaultProjectRoles;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Permission synchronisation trigger for GitHub-based Melnevo IO instances. Synchronises the permissions of all projects periodically.
 */
public class SynchronizeGithubPermissionsTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws SolmeRioException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		OAuthTokenIndex oAuthTokenIndex = indexLayer.openGlobalIndex(OAuthTokenIndex.class);
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// Filled from a parallel stream, so the map must be thread-safe.
		Map<InternalProjectId, Future<List<Collaborator>>> projectCollaborators = new ConcurrentHashMap<>();
		// Only the requests are started here. The waiting happens in the loop below, so the
		// requests for different projects can be in flight at the same time.
		projectIndex.getAllProjectInfos().parallelStream().forEach(projectInfo -> {
			Future<List<Collaborator>> collaborators = collectCollaborators(oAuthTokenIndex, projectInfo.getName(), optionIndex);
			// Null means the repository path, the owner's token or the options could not be
			// resolved. The cause was already logged, and the project is not synchronised in this
			// run.
			if (collaborators != null) {
				projectCollaborators.put(projectInfo.getInternalId(), collaborators);
			}
		});

		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		// A ConcurrentHashMap has no fixed iteration order, so projects are synchronised in no set
		// order.
		for (Map.Entry<InternalProjectId, Future<List<Collaborator>>> projectCollaborator : projectCollaborators.entrySet()) {
			Future<List<Collaborator>> collaborators = projectCollaborator.getValue();
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectCollaborator.getKey(), indexLayer);
			try {
				// Calling get() blocks until that project's request completes. A failure is logged
				// and only that project is skipped; the loop continues unless the thread is interrupted.
				synchronizePermissions(projectConfiguration, userIndex, indexLayer, collaborators.get());
			} catch (InterruptedException | ExecutionException ex) {
				LOGGER.error("Synchronising permissions of Github-based project " + projectCollaborator.getKey() + " failed.", ex);
				if (ex instanceof InterruptedException) {
					// The interrupt flag, cleared by the catch, is set again so the scheduler can
					// see it, and later projects wait for the next run.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

	}

	/** Synchronises the permissions of Github collaborators with those assigned in Melnevo for the given project and repository. */
	@VisibleForTesting
	public static void synchronizePermissions(ProjectConfiguration projectConfiguration, UserIndex userIndex,
			IndexLayer indexLayer, List<Collaborator> collaborators) throws StorageException {
		// Projects for which no single GitHub connector is found are left untouched, and their
		// groups are not reset.
		Optional<ConnectorConfiguration> singleGithubConnector =
				GitHubUtils.getSingleGithubConnector(projectConfiguration);
		if (singleGithubConnector.isEmpty()) {
			return;
		}
		PublicProjectId projectID = projectConfiguration.getPrimaryPublicId();
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		// Every Melnevo IO role group is emptied before the collaborators are reassigned.
		// Between these two steps, the project's group members lose their access.
		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			// The group name is the public project id, a hyphen and the role's readable name. The
			// group is fetched or created under that name, so it exists when the collaborators are
			// assigned.
			UserGroupUtils.removeAllUsersFromGroup(UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(),
					projectID + "-" + role.getReadableName()), userIndex, groupIndex, indexLayer.getMessageBroker());
		}
		// Roles come from the collaborator list passed in, which execute fetched with the owner's
		// token.
		GitHubPermissionUtils.assignProjectPermissionsToCollaborators(collaborators, projectID, indexLayer);

		// Set observer permissions to all users if repository is public.
		String fullRepositoryPath = singleGithubConnector.get().getOptionValue("Repository Path");
		List<GitHubApplicationDescription> gitHubApplicationDescriptions =
				GitHubUtils.loadAllConfiguredApplications(indexLayer.openGlobalIndex(ServerOptionIndex.class));
		// Zero configured Apps fail this check as well as several. The check runs after the groups
		// were already reset and reassigned.
		CCSMAssert.isTrue(gitHubApplicationDescriptions.size() == 1, "Failed to synchronize permissions. More than one GitHub app installed to a Melnevo IO instance.");
		String hostname = gitHubApplicationDescriptions.get(0).serverUrl;
		GitHubPermissionUtils.assignObserverPermissionsIfRepositoryPublic(projectConfiguration.getPrimaryPublicId(), fullRepositoryPath, hostname, userIndex.getAllUserNames(), indexLayer);
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	/**
	 * Marks the trigger as periodic, so the synchronisation repeats instead of running once.
	 */
	@Override
	public boolean isPeriodic() {
		return true;
	}

	/**
	 * Starts the collaborator request for one project and returns its pending result. It returns
	 * null when the project name does not parse as a repository path, when the owner has no stored
	 * token, or when reading the options fails.
	 */
	private static Future<List<Collaborator>> collectCollaborators(OAuthTokenIndex oAuthTokenIndex,
			String projectInfoName, ServerOptionIndex optionIndex) {
		Optional<GitHubRepositoryIdentifier> identifier = GitHubRepositoryIdentifier.fromRepositoryPath(projectInfoName);
		if (identifier.isEmpty()) {
			// The parse failure is wrapped in an IOException only for logging. Returning null
			// instead of throwing lets the parallel pass go on with other projects.
			LOGGER.error(new IOException("Failed to retrieve Github repository from path " + projectInfoName));
			return null;
		}
		try {
			GitHubRepositoryIdentifier gitHubRepositoryIdentifier = identifier.get();
			// The owner's stored token is used, not the token of whoever triggered the run. An owner
			// without a stored token fails like a failed request: the project is logged and skipped.
			String token = oAuthTokenIndex.getUserOAuthToken(gitHubRepositoryIdentifier.getOwner())
					.orElseThrow(() -> new IOException("No OAuth token of the owner of " + projectInfoName)).getToken();
			List<GitHubApplicationDescription> gitHubApplicationDescriptions =
					GitHubUtils.loadAllConfiguredApplications(optionIndex);
			// Zero or several configured Apps fail this assertion, and that error is not among the
			// exceptions caught below.
			CCSMAssert.isTrue(gitHubApplicationDescriptions.size() == 1, "Failed to collect collaborators of repository + " + gitHubRepositoryIdentifier + ". More than one GitHub app installed to a Melnevo IO instance.");
			String hostname = gitHubApplicationDescriptions.get(0).serverUrl;

			// The full project name is sent as the repository identifier, and the Future is
			// returned without waiting for it.
			return new GitHubRequestClient(token, hostname).getCollaborators(projectInfoName);
		} catch (IOException | StorageException ex) {
			// Covers both a missing owner token and a storage failure. In either case the project
			// drops out of this run.
			LOGGER.error("Failed to get oAuth token of user.", ex);
			return null;
		}
	}

}
