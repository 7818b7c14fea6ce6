/*
 * REST endpoints under api/gitlab/{accountName} that resolve a stored external account by name,
 * build a GitLab client from it and return facts about that account's GitLab repositories: the
 * project list, language shares, the user's access level, the default branch, all branches and
 * important-branch patterns. Every endpoint requires VIEW permission on the named external
 * account, checked through the accountName path parameter. Each request builds its own client, and
 * the static logger is the only state the endpoints share. Branch lists come from Git through
 * getBranches, while the other data comes from the GitLab API client.
 */
package com.melnevo.service.project.project_creation_wizard;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;

/***
 * Service to fetch GitLab repositories and languages
 */
@Path("api/gitlab/{accountName}")
public class GitlabRepositoriesService extends ApiBase {
	/**
	 * Handed to every GitLabClient this service creates, so client logging goes through this
	 * class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Gets GitLab repositories for an account",
			description = "Get all GitLab repositories that the current user has reporter access to.",
			tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "accountName")
	public List<GitLabProject> fetchGitlabProjects(
			@Parameter(description = "Name of the external accounts") @PathParam("accountName") String accountName)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// Which projects appear is decided by the client call, which is limited to projects where
		// the user has at least reporter access.
		return client.listProjectsUserHasReporterAccessTo();
	}

	@GET
	@Path("languages")
	@Operation(summary = "Get GitLab repository languages",
			description = "Gets all languages associated with a GitLab repository, including their usage " +
					"percentages in the project codebase.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
			permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<ProjectLanguage> getLanguagesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// The client returns language shares as a map from language name to a number. The endpoint
		// description calls these usage percentages.
		Map<String, Double> languagesMapFromGitLab = client.getLanguagesForProject(projectId).getLanguages();
		// ProjectLanguage.fromGitLab turns the map into the response list.
		return ProjectLanguage.fromGitLab(languagesMapFromGitLab);
	}

	@GET
	@Path("access-level")
	@Operation(summary = "Get current user's access level",
			description = "Gets the access level for the current user in a given " +
					"GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
			permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public int getAccessLevel(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String repoId)
			throws StorageException, ServiceCallException {
		// Returns GitLab's numeric access level for the current user on the given repository.
		return getGitLabClient(accountName).getProjectAccessLevel(repoId).getLevel();
	}

	@GET
	@Path("default-branch")
	@Operation(summary = "Get GitLab default branch",
			description = "Gets the default branch of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions =
			EBasicPermission.VIEW, entityPathParameter = "accountName")
	public String getDefaultBranchForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// The default branch comes from the project record fetched through the GitLab API, unlike
		// the branch list, which getBranches reads through Git.
		GitLabProject project = client.getProject(projectId);
		return project.getDefaultBranch();
	}

	/**
	 * Returns every branch name of the repository, with no filtering applied in this method.
	 */
	@GET
	@Path("branches")
	@Operation(summary = "Get GitLab default branch",
			description = "Gets the default branch of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions =
			EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<String> getAllBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		// Delegates to getBranches, so this endpoint lists branches through Git with the account's
		// username and password.
		return getBranches(accountName, projectId);
	}

	@GET
	@Path("important-branches")
	@Operation(summary = "Get GitLab important branches",
			description = "Gets the important branches of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions =
			EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<String> getImportantBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// The merge request provider is scoped to the requested project and given a new,
		// unconfigured IncludeExcludeRegexSupport.
		GitLabMergeRequestProvider mergeRequestProvider =
				new GitLabMergeRequestProvider(projectId, client, new IncludeExcludeRegexSupport());
		// Target branches of all open, supported merge requests, together with every repository
		// branch, are the inputs from which the important-branch patterns are derived; the third
		// argument is always empty here.
		ImportantBranchCalculator importantBranchCalculator = new ImportantBranchCalculator(
				mergeRequestProvider.getAllSupportedOpenMergeRequests().stream().map(MergeRequest::getTargetBranch).toList(),
				getBranches(accountName, projectId), List.of());
		// Returns the branch patterns the calculator derives from the two branch lists. The
		// account is looked up twice in this request: once for the client above and once more
		// inside getBranches.
		return importantBranchCalculator.getImportantBranchPattern();
	}

	/**
	 * Resolves the account by name in the global external account index, then delegates to the
	 * static overload that builds the client.
	 */
	private GitLabClient getGitLabClient(String accountName) throws StorageException {
		// An unknown account name surfaces as a StorageException rather than a not-found response.
		return getGitLabClient(getIndexLayer().openGlobalIndex(ExternalAccountIndex.class)
				.getExternalAccount(accountName)
				.orElseThrow(() -> new StorageException("User not found.")));
	}

	private static GitLabClient getGitLabClient(ExternalAccount account) {
		// Only the account's URI and password reach the API client. The username is used only for
		// the Git access in getBranches.
		return new GitLabClient(account.uri, account.password, LOGGER);
	}

	/**
	 * Branches are listed through Git itself against the project's HTTP clone URI, using the
	 * account's username and password, not through the GitLab API.
	 */
	private List<String> getBranches(String accountName, String projectId)
			throws StorageException, ServiceCallException {
		try {
			// The account is resolved here directly rather than through getGitLabClient(String),
			// because the Git listing below needs the account's username and password as well as
			// the client. The client is used only to fetch the project and read its HTTP clone
			// URI.
			ExternalAccount account = getIndexLayer().openGlobalIndex(ExternalAccountIndex.class)
					.getExternalAccount(accountName)
					.orElseThrow(() -> new StorageException("User not found."));
			// Copied into an ArrayList so callers receive their own list of branch names.
			return new ArrayList<>(GitBranchRetrieverUtils.getGitBranches(
					getGitLabClient(account).getProject(projectId).getHttpUriToRepo(), account.username,
					account.password));
		} catch (RepositoryException e) {
			// Repository failures are rethrown as ServiceCallException so callers handle only the
			// exceptions declared by the endpoints.
			throw new ServiceCallException(e);
		}
	}
}
