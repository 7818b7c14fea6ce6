/*
 * Sets up a new project for one GitHub repository and then grants access to it. createProject
 * first builds a ProjectConfiguration with a repository connector, an issue-tracker connector when
 * the repository has issues, the configured GitHub server URL and two branch retention rules, and
 * validates it unless the test constructor was used. It then hands the configuration to
 * ProjectCreator and calls setProjectPermissions, which must run afterwards because it resolves
 * the newly stored project by id. The methods share the index layer, the acting username, the
 * OAuth token and the skipValidation flag, all fixed at construction.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubPermissionUtils;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.DefaultProjectRoles;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionModifier;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.ProjectRole;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.configuration.IncludeExcludePatterns;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.project.ProjectServiceUtils;
import com.melnevo.service.project.analysis_profile.AnalysisProfileToIncludeExcludePatternsService;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates a Melnevo project based on a given GitHub installation. */
public class GitHubProjectCreator {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used by setDefaultConnectorValues to choose the start revision: with a value of 1, analysis
	 * starts on the same weekday one week before today.
	 */
	private static final int DEFAULT_ANALYSIS_HISTORY_IN_WEEKS = 1;

	private final IndexLayer indexLayer;
	private final ServicePermissions permissions;
	private final OAuthTokenIndex.OAuthToken oAuthAccessToken;

	private final ProjectCreator projectCreator;
	private final String username;
	/**
	 * False for the service constructor and true for the test constructor. It turns off
	 * validateProjectConfiguration and is passed, negated, as the first and third flags of
	 * ProjectCreator.createProject.
	 */
	private final boolean skipValidation;

	/**
	 * Takes the index layer, permissions and acting user from the service info. The ProjectCreator
	 * is built with that username and the PROJECT_CREATION reason.
	 */
	public GitHubProjectCreator(
			IMelnevoServiceInfo serviceInfo,
			OAuthTokenIndex.OAuthToken accessToken
	) {
		this.indexLayer = serviceInfo.getIndexLayer();
		this.permissions = serviceInfo.getPermissions();
		this.oAuthAccessToken = accessToken;
		this.username = serviceInfo.getUser().getUsername();
		this.projectCreator = new ProjectCreator(
				indexLayer,
				Optional.of(username),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION
		);
		this.skipValidation = false;
	}

	/**
	 * Lets tests inject every collaborator, including the ProjectCreator, and always disables
	 * validation.
	 */
	@VisibleForTesting
	public GitHubProjectCreator(
			IndexLayer indexLayer,
			ServicePermissions permissions,
			OAuthTokenIndex.OAuthToken oAuthAccessToken,
			ProjectCreator projectCreator,
			String username
	) {
		this.indexLayer = indexLayer;
		this.permissions = permissions;
		this.oAuthAccessToken = oAuthAccessToken;
		this.username = username;
		this.projectCreator = projectCreator;
		this.skipValidation = true;
	}

	/** Returns the id of the created project */
	public PublicProjectId createProject(
			InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier,
			GitHubRepositorySettingsDescription settings
	) throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Passing null makes setProjectPermissions fetch the collaborators from GitHub instead of
		// using a given list.
		return createProject(gitHubRepository, repositoryIdentifier, settings, null);
	}

	/** Returns the id of the created project */
	public PublicProjectId createProject(
			InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier,
			GitHubRepositorySettingsDescription settings,
			List<Collaborator> collaborators
	) throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// project with repository
		ProjectConfiguration projectConfiguration = buildProjectConfiguration(
				gitHubRepository,
				repositoryIdentifier,
				settings
		);

		// creates the project from the configuration
		projectCreator.createProject(projectConfiguration, !skipValidation, true, !skipValidation);
		// Runs only after createProject returns, so a failed creation sets no permissions.
		setProjectPermissions(projectConfiguration, collaborators);
		// This is the single public id from repositoryIdentifier.buildProjectId, the one put into
		// the configuration's id list.
		return projectConfiguration.getPrimaryPublicId();
	}

	private void setProjectPermissions(
			ProjectConfiguration projectConfiguration,
			List<Collaborator> collaborators
	) throws StorageException {
		PublicProjectId projectId = projectConfiguration.getPrimaryPublicId();
		ProjectInfo projectInfo = indexLayer.resolveProject(projectId);

		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		// The current user gets this role on every path, before the mode and token check below.
		permissionModifier.makeCurrentUserProjectAdmin(projectInfo);

		// Each project admin change below must happen while the current user is still a project
		// admin. On this early return (the Melnevo.io mode is off or the OAuth token is empty)
		// the user stays project admin, because the removal at the end is never reached.
		if (!EFeatureToggle.MELNEVO_IO_MODE.isEnabled() || StringUtils.isEmpty(oAuthAccessToken.getToken())) {
			// we only want to add permissions if the Melnevo.io mode is enabled and this user has a valid OAuth
			// token.
			return;
		}

		// The repository path read here is the repositoryIdentifier string that
		// createGitHubRepositoryConnectorConfiguration stored under "Repository Path".
		ConnectorConfiguration connectorConfiguration = GitHubUtils.getSingleGithubConnector(
				projectConfiguration
		).get();
		String githubRepoName = connectorConfiguration.getOptionValue("Repository Path");

		UserGroupIndex userIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		UserGroup group = userIndex.getUserGroup(StringUtils.addSuffix(projectId.toString(), "-",
				DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES[0].getReadableName()
		));
		// Only the group for the first Melnevo.io role is checked. If it exists, all role groups
		// are assumed to exist, so a partial set of groups is never completed here.
		if (group == null) {
			// when creating a project for the first time, we need to create the user groups before adding the permissions
			createDefaultMelnevoIOProjectGroups(
					projectId,
					createPermissionModifierForUserName()
			);
		}

		ServerOptionIndex serverOptions = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubUtils.loadAllConfiguredApplications(serverOptions);
		// The assert only runs when assertions are enabled. Without them, the server URL of the
		// first configured application is used.
		assert gitHubApplicationDescriptions.size() == 1;
		String hostname = gitHubApplicationDescriptions.get(0).serverUrl;

		// A null list means the caller passed none, so collaborators are fetched from GitHub. If
		// the fetch fails, an error is logged and an empty list is passed on. A caller-supplied
		// empty list skips the fetch.
		if (collaborators == null) {
			try {
				GitHubRequestClient gitHubRequestClient = new GitHubRequestClient(oAuthAccessToken.getToken(),
						hostname
				);
				// get() waits for the request's result. A failure inside the request surfaces as
				// an ExecutionException and is handled by the catch below.
				collaborators = gitHubRequestClient.getCollaborators(githubRepoName).get();
			} catch (IOException | InterruptedException | ExecutionException ex) {
				if (ex instanceof InterruptedException) {
					// Restores the interrupt flag that the caught InterruptedException cleared, so
					// code further up can still see the interruption.
					Thread.currentThread().interrupt();
				}
				LOGGER.error("Failed to load collaborators of repository " + projectId + " from GitHub.", ex);
				collaborators = List.of();
			}
		}
		// Also runs with an empty list, for example after a failed fetch.
		GitHubPermissionUtils.assignProjectPermissionsToCollaborators(
				collaborators,
				projectId,
				indexLayer
		);

		// Allow permissions to observer user group for public repositories
		GitHubPermissionUtils.assignObserverPermissionsIfRepositoryPublic(
				projectConfiguration.getPrimaryPublicId(),
				githubRepoName,
				hostname,
				indexLayer.openGlobalIndex(UserIndex.class).getAllUserNames(),
				indexLayer
		);

		// Reached only when every step above completes. An exception thrown earlier leaves the
		// current user as project admin.
		permissionModifier.removeCurrentUserAsProjectAdmin(projectInfo);
	}

	@VisibleForTesting
	public void createDefaultMelnevoIOProjectGroups(
			PublicProjectId projectId,
			PermissionModifier permissionModifier
	) throws StorageException {
		// For each Melnevo.io role, a group named "<projectId>-<role name>" is created or
		// reused, then given that role on the project. The name format matches the lookup in
		// setProjectPermissions.
		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			UserGroup melnevoIOGroup = UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(),
					StringUtils.addSuffix(projectId.toString(), "-", role.getReadableName())
			);
			// Gives the group the role whose readable name matches the one used in the group's
			// name, so each group holds exactly one Melnevo.io role.
			permissionModifier.changeProjectRoleAssignments(projectId, new RoleChange(
					melnevoIOGroup,
					role.getReadableName()
			));
		}
	}

	/**
	 * Builds a PermissionModifier from the stored permissions of the user named username. Those
	 * permissions are loaded through a UserPermissionsProvider over the global user-group and
	 * permission indexes and the "__global__" permission cache. setProjectPermissions uses it only
	 * for group creation, not the modifier from ServicePermissions.
	 */
	private PermissionModifier createPermissionModifierForUserName() throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess =
				indexLayer.getStorageCacheProvider().getCacheProvider("__global__")
						.getCacheAccess(PermissionCache.class);
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(
				indexLayer.openGlobalIndex(UserGroupIndex.class), permissionIndex, permissionCacheAccess);
		return new PermissionModifier(projectIndex,permissionIndex,userPermissionsProvider.getUserPermissions(userIndex.getUser(username)));
	}

	/** Creates a project configuration and validates it unless validation is skipped. */
	private ProjectConfiguration buildProjectConfiguration(
			InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier,
			GitHubRepositorySettingsDescription repoSettings
	) throws StorageException, ProjectConfigurationException {
		PublicProjectId projectId = repositoryIdentifier.buildProjectId();

		// Rejects an existing project id before anything is built. The JAX-RS BadRequestException
		// ends the request as a client error, and nothing is created.
		if (indexLayer.openProjectIndex().tryResolveProject(projectId).isPresent()) {
			throw new BadRequestException("Project " + projectId + " already exists in Melnevo!");
		}

		AnalysisProfile analysisProfile = getDefaultAnalysisProfile();
		// Names the project after the repository identifier string, lists projectId as its only
		// public id, and adds one catch-all code scope bound to the default profile by name.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(
				repositoryIdentifier.toString(),
				null,
				null,
				List.of(projectId),
				List.of(CodeScope.createCatchAllCodeScope(analysisProfile.getName())),
				null
		);

		projectConfiguration.setDescription(gitHubRepository.getDescription());

		projectConfiguration.addConnector(
				createGitHubRepositoryConnectorConfiguration(
						repoSettings,
						gitHubRepository.getDefaultBranch(),
						repositoryIdentifier.toString(),
						analysisProfile
				));
		// The issue-tracker connector is added only when the GitHub repository has its issue
		// tracker enabled.
		if (gitHubRepository.hasIssueTrackerEnabled()) {
			projectConfiguration.addConnector(createGitHubIssueTrackerConfiguration(repositoryIdentifier));
		}
		// Both connectors reach the repository on the server of the (single) configured GitHub App.
		String serverUrl = GitHubUtils.loadConfiguredApplication(indexLayer.openGlobalIndex(ServerOptionIndex.class),
				BadRequestException::new).serverUrl;
		projectConfiguration.getConnectors()
				.forEach(connector -> connector.setOptionValue("GitHub Server URL", serverUrl));

		projectConfiguration.setBranchingConfiguration(createBranchingConfiguration(gitHubRepository.getDefaultBranch()));

		// Validation checks the fully assembled configuration, connectors and branching included.
		if (!skipValidation) {
			validateProjectConfiguration(projectConfiguration);
		}
		return projectConfiguration;
	}

	/**
	 * Builds two retention rules: the repository's default branch is kept for "1 year", and the
	 * ".*" pattern, which matches any branch name, is kept for "1 month".
	 */
	private static ProjectBranchingConfiguration createBranchingConfiguration(String defaultBranch) {
		ProjectBranchingConfiguration projectBranchingConfiguration = new ProjectBranchingConfiguration();
		projectBranchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration(
						defaultBranch,
						"1 year"
				)
		);
		projectBranchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration(
						".*",
						"1 month"
				)
		);
		return projectBranchingConfiguration;
	}

	private void validateProjectConfiguration(
			ProjectConfiguration projectConfiguration
	) throws StorageException, ProjectConfigurationException {
		// Loads the profile the configuration names, then checks identifiers before running the
		// configuration's own validation against the index layer and user.
		AnalysisProfile analysisProfile =
				indexLayer.openGlobalIndex(AnalysisProfileIndex.class).getProfile(projectConfiguration.getAnalysisProfileName());
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		projectConfiguration.validate(indexLayer, username, analysisProfile);
	}

	private AnalysisProfile getDefaultAnalysisProfile() throws StorageException {
		// Reads the profile by its fixed name from the global profile index. It feeds both the
		// catch-all code scope and the default include and exclude patterns.
		return indexLayer.openGlobalIndex(AnalysisProfileIndex.class).getProfile("Melnevo.io (default)");
	}

	private static ConnectorConfiguration createGitHubRepositoryConnectorConfiguration(
			GitHubRepositorySettingsDescription repoSettings,
			String defaultBranchName,
			String repositoryIdentifier,
			AnalysisProfile analysisProfile
	) {
		// Creates a connector of the GitHub repository type. The identifier option named here
		// receives the value "GitHub" in setDefaultConnectorValues.
		ConnectorConfiguration gitHubConnectorConfiguration = new ConnectorConfiguration(
				ERepositoryConnector.GITHUB.getReadableName(),
				"Connector Identifier"
		);

		gitHubConnectorConfiguration.setOptionValue("Repository Path", repositoryIdentifier);
		gitHubConnectorConfiguration.setOptionValue("Default branch name", defaultBranchName);

		// Defaults are written first, then the repository settings. The two groups set different
		// option keys, so neither overwrites the other.
		setDefaultConnectorValues(analysisProfile, gitHubConnectorConfiguration);
		applySettingsToConfiguration(gitHubConnectorConfiguration, repoSettings);

		return gitHubConnectorConfiguration;
	}

	private static void setDefaultConnectorValues(
			AnalysisProfile analysisProfile,
			ConnectorConfiguration gitHubConnectorConfiguration
	) {
		// For example, a project created on a Friday starts analysis at the Friday one week
		// earlier, stored as an ISO yyyy-MM-dd string.
		LocalDate startDate = LocalDate.now().minus(DEFAULT_ANALYSIS_HISTORY_IN_WEEKS, ChronoUnit.WEEKS);
		gitHubConnectorConfiguration.setOptionValue("Start revision",
				DateTimeFormatter.ISO_LOCAL_DATE.format(startDate)
		);

		IncludeExcludePatterns defaultIncludeExcludePatterns =
				AnalysisProfileToIncludeExcludePatternsService.getDefaultIncludeExcludePatterns(analysisProfile);
		// Each pattern list is stored as one comma-joined string, for example the patterns
		// "*.java" and "*.kt" become "*.java,*.kt".
		gitHubConnectorConfiguration.setOptionValue("Included file names",
				String.join(",", defaultIncludeExcludePatterns.getIncludedFilePatterns())
		);
		gitHubConnectorConfiguration.setOptionValue("Excluded file names",
				String.join(",", defaultIncludeExcludePatterns.getExcludedFilePatterns())
		);
		gitHubConnectorConfiguration.setOptionValue("Connector Identifier", "GitHub");
		gitHubConnectorConfiguration.setOptionValue("Enable branch analysis",
				Boolean.toString(true)
		);
		// Sets the file-size limit to 200KB; it is one of the fixed defaults, along with branch
		// analysis being turned on.
		gitHubConnectorConfiguration.setOptionValue("File-size exclude", "200KB");
		gitHubConnectorConfiguration.setOptionValue("Test-code path pattern",
				String.join(",", defaultIncludeExcludePatterns.testCodeIncludedFilePatterns)
		);
		gitHubConnectorConfiguration.setOptionValue("Test-code path exclude pattern",
				String.join(",", defaultIncludeExcludePatterns.testCodeExcludedFilePatterns)
		);
	}

	/**
	 * Copies the two repository settings into the connector as "true" or "false" strings,
	 * overwriting any earlier values for those keys.
	 */
	protected static void applySettingsToConfiguration(
			ConnectorConfiguration gitHubConnectorConfiguration,
			GitHubRepositorySettingsDescription repoSettings
	) {
		gitHubConnectorConfiguration.setOptionValue(
				"Enable Voting for Findings",
				Boolean.toString(repoSettings.isVotingEnabled())
		);
		gitHubConnectorConfiguration.setOptionValue(
				"Enable Detailed Line Comments for Findings",
				Boolean.toString(repoSettings.isCommentsEnabled())
		);
	}

	private static ConnectorConfiguration createGitHubIssueTrackerConfiguration(GitHubRepositoryIdentifier repositoryIdentifier) {
		String repositoryIdentifierAsString = repositoryIdentifier.toString();
		ConnectorConfiguration gitHubIssueConnectorConfiguration = new ConnectorConfiguration(
				EIssueTracker.GITHUB_APP_BASED.getReadableName(),
				"Issue Connector Identifier"
		);

		// The identifier is "issues" followed directly by the repository identifier with no
		// separator, so a repository string "org/repo" gives "issuesorg/repo".
		gitHubIssueConnectorConfiguration.setOptionValue("Issue Connector Identifier", "issues" + repositoryIdentifierAsString);
		gitHubIssueConnectorConfiguration.setOptionValue("Repository Path", repositoryIdentifierAsString);
		// The regular expression captures the digits after a hash, for example "Fixes #42" yields
		// issue id 42.
		gitHubIssueConnectorConfiguration.setOptionValue(
				"Issue ID pattern in commit messages",
				"#(\\d+)");

		return gitHubIssueConnectorConfiguration;
	}
}
