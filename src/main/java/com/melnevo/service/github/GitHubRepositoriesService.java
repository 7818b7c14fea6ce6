/*
 * Serves REST endpoints under api/repositories/github/ that list GitHub repositories reachable
 * through the configured GitHub Apps, report a repository's languages, create a project for a
 * repository, and read or write a project's GitHub connector settings. Most endpoints first load
 * the caller's stored GitHub OAuth token. The repository listing walks every App client, each
 * installation visible to that token and each repository in it, and marks whether a project
 * already exists for the repository. The two listing endpoints then filter by ownership, by admin
 * permission from the collaborators API and, when the Melnevo IO mode toggle is on, by language
 * overlap with the default analysis profile. Calls to GitHub try each configured server URL in
 * turn.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex.OAuthToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.melnevo.io.MelnevoIOLimitOption;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides endpoints to get information about repositories at GitHub.
 */
@Path("api/repositories/github/")
public class GitHubRepositoriesService extends GitHubServiceBase {


	/**
	 * Lists repositories whose owner equals the logged-in user's GitHub login. When the Melnevo
	 * IO mode toggle is on, repositories are also dropped unless one of their languages appears in
	 * the Melnevo.io default analysis profile.
	 */
	@GET
	@Path("owned")
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Get GitHub repositories the user owns", description = "Returns the repositories the currently logged-in user owns.", tags = {"Repositories"})
	public List<GitHubRepository> getOwnedGitHubRepositories()
			throws StorageException, ServiceCallException, IOException {

		// The token is read once and reused by every filter call below. A user without a stored
		// token gets a ForbiddenException before any GitHub request is made.
		OAuthToken oAuthToken = getOAuthToken();
		// Builds the full list across all App installations visible to the token before any
		// ownership filtering, so every installation's repositories are fetched even if few of
		// them are owned.
		List<GitHubRepository> githubRepositories = getGithubRepositories(getGithubAppClients(), oAuthToken,
				getIndexLayer().openProjectIndex());

		// These are the server URLs of the configured Apps, which getLanguages tries in order for
		// each repository.
		List<String> urls = CollectionUtils.map(this.getGitHubApplicationDescriptions(),
				(description -> description.serverUrl));
		// Opened once here, outside the stream, and shared by every compatibility check in the
		// lambda.
		AnalysisProfileIndex analysisProfileIndex = getIndexLayer().openGlobalIndex(AnalysisProfileIndex.class);
		// The && stops at the first false condition, so the language request to GitHub runs only
		// for owned repositories and only when the toggle is on. For example, with the toggle off,
		// an owned repository passes without any language call. The parallel stream runs these
		// per-repository requests concurrently, and collecting into a list keeps the order of
		// githubRepositories.
		return githubRepositories.parallelStream()
				.filter(repository -> userIsOwner(oAuthToken, repository) && (!EFeatureToggle.MELNEVO_IO_MODE.isEnabled() ||
				isMelnevoIOCompatibleRepository(
						getLanguages(repository.getGitHubRepositoryIdentifier().toString(), urls, oAuthToken),
						analysisProfileIndex)))
				.collect(Collectors.toList());
	}

	/**
	 * Lists repositories that the logged-in user does not own but where the collaborators API
	 * reports admin permission for that user. The same Melnevo IO language filter as in the owned
	 * listing is applied.
	 */
	@GET
	@Path("admin-access")
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Get repositories from other users/organisations with administrative access", description = "Returns other users'/organisation repositories the currently logged-in user has admin access to.", tags = {"Repositories"})
	public List<GitHubRepository> getNotOwnedGitHubRepositoriesWithAdminAccess()
			throws StorageException, ServiceCallException {
		OAuthToken oAuthToken = getOAuthToken();
		// The same URL list is used both for the collaborator lookups and for the language
		// lookups.
		List<String> urls = this.getGitHubApplicationDescriptions().stream().map(description -> description.serverUrl)
				.collect(Collectors.toList());
		List<GitHubRepository> githubRepositories = getGithubRepositories(getGithubAppClients(), oAuthToken,
				getIndexLayer().openProjectIndex());
		AnalysisProfileIndex analysisProfileIndex = getIndexLayer().openGlobalIndex(AnalysisProfileIndex.class);
		// The conditions run left to right and stop at the first false one: owned repositories are
		// skipped without any request, and the language request runs only after admin access is
		// confirmed and the toggle is on. Each admin check may contact every server URL, and the
		// parallel stream spreads these blocking calls across threads.
		List<GitHubRepository> repositoriesWithAdminAccess = githubRepositories.parallelStream().
				filter(repository -> !userIsOwner(oAuthToken, repository) && isAdminRepository(repository, oAuthToken, urls) &&
						(!EFeatureToggle.MELNEVO_IO_MODE.isEnabled() ||
						isMelnevoIOCompatibleRepository(
								getLanguages(repository.getGitHubRepositoryIdentifier().toString(), urls, oAuthToken),
								analysisProfileIndex)))
				.collect(Collectors.toList());
		return repositoriesWithAdminAccess;
	}

	/**
	 * Returns true if at least one of the projectLanguages is contained in the Melnevo IO default profile, making the
	 * repository compatible with Melnevo IO.
	 */
	private static boolean isMelnevoIOCompatibleRepository(Collection<String> projectLanguages, AnalysisProfileIndex analysisProfileIndex) {
		try {
			// The profile is looked up by its exact name. Its languages are turned into readable
			// names so that they compare as strings with the names returned by getLanguages.
			Collection<String> melnevoIOLanguages = analysisProfileIndex.getProfile("Melnevo.io (default)").getLanguages()
					.stream().map(ELanguage::getReadableName).collect(Collectors.toList());
			// Any shared name is enough. For example, project languages {Java, Shell} and profile
			// languages {Java, Python} intersect in {Java}, so the result is true. An empty
			// project language set always gives false.
			return !CollectionUtils.intersectionSet(projectLanguages, melnevoIOLanguages).isEmpty();
		} catch (StorageException ex) {
			// A storage failure counts as incompatible, so the repository is dropped from the
			// listing instead of failing the whole request.
			LOGGER.error("Failed to fetch Melnevo IO analysis profile to perform compatibility check.");
			return false;
		}
	}

	/** Returns true if the user whose token is provided is owner of the repository. */
	private static boolean userIsOwner(OAuthToken oAuthToken, GitHubRepository repository) {
		// Compares the token's login with the repository owner using String.equals, which is
		// case-sensitive.
		return oAuthToken.getUsername().equals(repository.getGitHubRepositoryIdentifier().getOwner());
	}

	/**
	 * Returns true if the current user is admin of the repository, false otherwise.
	 */
	private static boolean isAdminRepository(GitHubRepository repository, OAuthToken oAuthToken, List<String> urls) {
		String repositoryIdentifier = repository.getGitHubRepositoryIdentifier().toString();
		// The server URLs are tried in order, and the first one where the user is listed with
		// admin permission wins. An exception on a URL is logged and the next URL is tried.
		for (String hostname : urls) {
			try {
				// A new client is created for each URL and authenticates with the user's own OAuth
				// token, not with an App installation token.
				GitHubRequestClient requestClient = new GitHubRequestClient(oAuthToken.getToken(), hostname);
				// get() blocks the stream worker until the collaborator request finishes.
				List<Collaborator> collaborators = requestClient.getCollaborators(repositoryIdentifier).get();
				Optional<Collaborator> user = collaborators.stream()
						.filter(collaborator -> collaborator.getLogin().equals(oAuthToken.getUsername())).findFirst();
				// Being listed is not enough, because the user must also carry the admin flag. A
				// listed user without it makes this URL count as a miss, and the loop moves on to
				// the next URL.
				if (user.isPresent() && user.get().getPermissions().isAdmin()) {
					return true;
				}
			} catch (IOException | InterruptedException | ExecutionException ex) {
				// Catching InterruptedException clears the thread's interrupt flag, so it is set
				// again here for code further up. The loop still goes on to the next URL.
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				// Catch exceptions to not fail the repository list when a single repository fails.
				LOGGER.error("Failed to access collaborators of repository " + repositoryIdentifier
						+ " with credentials of user " + oAuthToken.getUsername() + ".", ex);
			}
		}
		// Reached when no URL lists the user as admin, including when every URL failed or the URL
		// list is empty.
		return false;
	}

	/**
	 * Returns the language names for the repository given in the project query parameter, using
	 * the first configured server URL that reports any.
	 */
	@GET
	@Path("languages")
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Get programming languages of a Github repository", description = "Returns the languages a repository contains source files for.", tags = {"Repositories"})
	public Collection<String> getLanguagesFromRepository(@QueryParam("project") String project)
			throws StorageException, IOException, ExecutionException {
		// A missing or empty parameter is rejected before any token lookup or GitHub call.
		if (StringUtils.isEmpty(project)) {
			throw new IOException("Query parameter $project has not been set.");
		}
		List<String> urls = getGitHubApplicationDescriptions().stream()
				.map(description -> description.serverUrl).toList();
		OAuthToken oAuthToken = getOAuthToken();
		return getLanguages(project, urls, oAuthToken);
	}

	/**
	 * Returns the keys of the first non-empty language map; the values of the map are dropped. A
	 * failure on a URL is swallowed, so an unreachable host and a repository without detected
	 * languages both lead on to the next URL.
	 */
	private static Set<String> getLanguages(String project, List<String> urls, OAuthToken oAuthToken) {
		for (String hostname : urls) {
			try {
				// Both IOException and ExecutionException from this call send the loop to the next
				// URL.
				Map<String, Long> languages = GitHubRequestClient.getWithTimeout(
						new GitHubRequestClient(oAuthToken.getToken(), hostname).getProjectLanguages(project));
				// An empty map also moves on, so a host that answers with no languages does not
				// end the search.
				if (!languages.keySet().isEmpty()) {
					return languages.keySet();
				}
			} catch (IOException | ExecutionException e) {
				// we do not really care where the repository is hosted, but we care about the languages, so we ignore this
				// and try another one
			}
		}
		// Empty when every URL failed or returned no languages, or when no URL is configured.
		return Collections.emptySet();
	}

	/**
	 * Refuses to create the project once the Melnevo IO project limit is reached. It then
	 * resolves the repository through a GitHub App installation and returns the new project's id
	 * as a string.
	 */
	@POST
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Create project for GitHub Repository", description = "Creates a Melnevo project for the GitHub repository.", tags = {"Repositories"})
	public String createProjectFromGitHubRepository(@BeanParam GitHubRepositoryIdentifier repositoryIdentifier,
			@RequestBody(required = true) GitHubRepositorySettingsDescription repoSettings)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Check project limit for Melnevo IO and fail if limit is reached.
		ServerOptionIndex serverOptionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
		// A negative limit such as -1 means no limit. Otherwise the limit is compared with the
		// count of existing internal project ids.
		int melnevoProjectLimit = MelnevoIOLimitOption.getProjectLimit(serverOptionIndex);
		// For example, with a limit of 5 and 5 existing projects, 5 <= 5 holds and creation is
		// refused; with 4 projects it goes ahead. A limit of 0 refuses every creation.
		if (melnevoProjectLimit > -1 && melnevoProjectLimit <= getIndexLayer().openProjectIndex().getAllInternalProjectIds().size()) {
			throw new InternalServerErrorException("Number of maximum projects for this Melnevo IO instance reached. Either delete projects or contact the Melnevo administrator to re-configure the Melnevo instance.");
		}
		// The creator is built first and loads the caller's OAuth token there, so a user without a
		// token fails with Forbidden before any installation lookup.
		GitHubProjectCreator gitHubProjectCreator = createGitHubProjectCreator();
		// Throws BadRequestException when no App installation yields the repository, so no project
		// is created in that case.
		InstallationRepository gitHubRepository = getGitHubRepository(repositoryIdentifier);
		// The new project's id is sent back in its string form.
		return gitHubProjectCreator.createProject(gitHubRepository, repositoryIdentifier, repoSettings).toString();
	}

	/**
	 * Package-private and not final, so a subclass in the same package can supply another creator.
	 * It passes on the service info and the current user's OAuth token.
	 */
	@VisibleForTesting
	GitHubProjectCreator createGitHubProjectCreator() throws StorageException {
		return new GitHubProjectCreator(serviceInfo, getOAuthToken());
	}

	/**
	 * Reads the voting and line-comment flags from the project's first GitHub connector and
	 * returns them as a settings description.
	 */
	@GET
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the settings of a GitHub Repository project", description = "Get the voting settings of the project.", tags = {"Repositories"})
	public GitHubRepositorySettingsDescription getGitHubRepositorySettings() throws StorageException {
		MetaIndex projectMetaIndex = this.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Only the first connector whose type matches the GitHub connector name is used. A project
		// without one gets a server error.
		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().orElseThrow(() -> new InternalServerErrorException("The given project does not have a GitHub connector configured!"));

		// Boolean.parseBoolean gives false for null and for any text other than true in any case,
		// so an unset option reads as disabled.
		boolean votingEnabled = Boolean.parseBoolean(gitHubConnector.getOptionValue("Enable Voting for Findings"));
		boolean commentsEnabled = Boolean.parseBoolean(gitHubConnector.getOptionValue("Enable Detailed Line Comments for Findings"));

		return new GitHubRepositorySettingsDescription(votingEnabled, commentsEnabled);
	}

	/**
	 * Writes the voting and line-comment flags into the project's first GitHub connector and then
	 * stores the whole project configuration back.
	 */
	@PUT
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit the settings of a GitHub Repository project", description = "Updates the voting settings of the project.", tags = {"Repositories"})
	public void updateGitHubRepositorySettings(@RequestBody(required = true) GitHubRepositorySettingsDescription repoSettings) throws StorageException {
		MetaIndex projectMetaIndex = this.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().orElseThrow(() -> new InternalServerErrorException("The given project does not have a GitHub connector configured!"));

		// The connector is one of projectConfiguration's own connectors, and the whole
		// configuration is written back on the next line.
		GitHubProjectCreator.applySettingsToConfiguration(gitHubConnector, repoSettings);

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Matches the connector's type string against the readable name of the GitHub enum constant.
	 */
	private static boolean isGitHubConnector(ConnectorConfiguration connector) {
		return ERepositoryConnector.GITHUB.getReadableName()
				.equals(connector.getType());
	}

	/**
	 * Goes through the configured Apps in order and returns the repository from the first
	 * installation that is found for the owner and lists the repository by its full name.
	 */
	private InstallationRepository getGitHubRepository(GitHubRepositoryIdentifier repository) throws StorageException {

		GitHubInstallationIndex githubInstallationIndex = this.openGlobalIndex(GitHubInstallationIndex.class);
		ServerOptionIndex serverOptionIndex = this.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = this.openGlobalIndex(AccessTokenIndex.class);

		for (GitHubAppClient client : getGithubAppClients()) {
			// There might be multiple GitHub installations. One may have access, one may not have the repository in
			// question configured.
			long installationId;
			try {
				// Any failure in this lookup, including a BadRequestException built by the passed
				// factory, skips this App.
				installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(repository.getOwner(),
						client.getApplicationDescriptionServerUrl(), repository.toString(), githubInstallationIndex,
						serverOptionIndex, accessTokenIndex, BadRequestException::new, getLogger());
			} catch (ServiceCallException | StorageException | BadRequestException ex) {
				// Try the next GitHub installation if we encounter an exception (which may be
				// expected).
				continue;
			}

			try {
				Optional<InstallationRepository> installationRepositoryCandidate = client
						.getInstallationRepositories(installationId).getRepositoryByFullName(repository.toString());
				// An installation that exists but does not list the repository also skips to the
				// next App.
				if (!installationRepositoryCandidate.isPresent()) {
					continue;
				}
				return installationRepositoryCandidate.get();
			} catch (ServiceCallException e) {
				// Unlike the lookup above, a failure while listing the installation's repositories
				// ends the search with a server error instead of trying the next App.
				throw new InternalServerErrorException("Communication with GitHub failed: " + e.getMessage(), e);
			}
		}

		// Reached when no App yields the repository, including when no App is configured.
		throw new BadRequestException("No permission to access " + repository + " or repository does not exist.");
	}

	/** Returns the GitHub OAuth token of the current user, which GitHub issued when the user logged in. */
	private OAuthToken getOAuthToken() throws StorageException {
		// Tokens are stored under the logged-in user's name.
		String username = getUser().getUsername();
		return openGlobalIndex(OAuthTokenIndex.class).getUserOAuthToken(username).orElseThrow(
				() -> new ForbiddenException("No GitHub access token for user " + username + ". Log in with GitHub."));
	}

	/** Returns the clients of all configured GitHub Apps. */
	private List<GitHubAppClient> getGithubAppClients() throws StorageException {
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		// Builds one client per configured App description, in the order the descriptions are
		// returned, and all of them share the access token index opened above.
		return CollectionUtils.map(getGitHubApplicationDescriptions(),
				description -> new GitHubAppClient(description, accessTokenIndex, getLogger()));
	}

	/**
	 * Returns the repositories of the App installations the user of the token can access, each marked whether a
	 * project analyzes it.
	 */
	private static List<GitHubRepository> getGithubRepositories(List<GitHubAppClient> clients, OAuthToken oAuthToken,
			ProjectIndex projectIndex) throws ServiceCallException, StorageException {
		List<GitHubRepository> repositories = new ArrayList<>();
		for (GitHubAppClient client : clients) {
			// Only the installations that this user's token can see are taken, for each App.
			for (Installation installation : client.getUserInstallations(oAuthToken.getToken())) {
				for (InstallationRepository repository : client.getInstallationRepositories(installation.getId())
						.getRepositories()) {
					GitHubRepository gitHubRepository = GitHubRepository.from(repository);
					// A repository counts as analyzed when a project resolves under the id built
					// from its identifier; nothing else about that project is checked.
					gitHubRepository.setAnalyzed(projectIndex
							.tryResolveProject(gitHubRepository.getGitHubRepositoryIdentifier().buildProjectId())
							.isPresent());
					repositories.add(gitHubRepository);
				}
			}
		}
		return repositories;
	}

	/**
	 * Supplies the class logger to the base class; this class also passes it to GitHubAppClient
	 * and to the installation lookup.
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = LogManager.getLogger();

}
