/*
 * Provides administrative endpoints that conclude GitHub check runs which Melnevo posted and which
 * are still in progress; running analyses are left alone. The per-ref endpoint works in steps. It
 * parses "owner/repo", searches the project's connectors for one that yields a GitHub descriptor,
 * and builds an app-based client from that descriptor's server URL. Then, for each ref, it lists
 * in-progress runs, keeps those recognised as Melnevo's, and rewrites each one as skipped. The
 * project-wide endpoint hands the whole job to GitHubCheckRunMaintenanceTrigger and needs no
 * repository or client of its own.
 */
package com.melnevo.service.github.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * API endpoints for debugging and maintaining Melnevo in-progress check runs on a GitHub repository.
 */
@Path("api/projects/{project}/github/debug/check-runs")
public class DebugGitHubMelnevoCheckRunService extends ApiBase {

	/**
	 * This logger is handed to the GitHub access helper when the client is built.
	 */
	private final static Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels in-progress check runs", description = "Cancels all check runs for the given Git refs which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("cancel")
	public Response cancelMelnevoInProgressCheckRuns(
			@Parameter(description = "The repository name consisting of the owner and the repository separated by a slash.", required = true) @QueryParam("repository") String repositoryName,
			@Parameter(description = "The Git refs whose check runs should be cancelled. Can be a commit SHA, branch name (heads/\\<branch name\\>) or tag (tags/\\<tag name\\>).", required = true) @QueryParam("refs") List<String> gitRefs)
			throws StorageException, ServiceCallException, ProjectConfigurationException {
		// BadRequestException::new is the failure factory, so a malformed repository name surfaces
		// as a 400 response.
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier
				.fromRepositoryPath(repositoryName, BadRequestException::new);
		// One client is built per request and reused for every ref in the list.
		GitHubPullRequestClient client = createGitHubClient(getIndexLayer(), getGlobalStorageSystem(),
				repositoryIdentifier, serviceInfo.getInternalId());

		// Refs are handled one after another. A ServiceCallException on one ref ends the loop, but
		// runs already closed for earlier refs stay closed. An empty ref list simply returns 200.
		for (String ref : gitRefs) {
			cancelMelnevoInProgressCheckRuns(repositoryIdentifier, ref, client);
		}

		return Response.ok().build();
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for a project", description = "Cancels all check runs for a project which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("cancel-all")
	public Response cancelAllMelnevoInProgressCheckRunsForProject()
			throws StorageException, ProjectConfigurationException, InterruptedException {
		// Both callbacks are constant false lambdas; every other decision rests with the trigger.
		GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), serviceInfo.getInternalId(),
				checkRun -> false, () -> false);
		return Response.ok().build();
	}

	/**
	 * This private overload shares its name with the endpoint and handles exactly one ref.
	 */
	private static void cancelMelnevoInProgressCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
			String ref,
			GitHubPullRequestClient client) throws ServiceCallException {
		List<CheckRun> pendingMelnevoCheckRuns = fetchPendingMelnevoCheckRunsForGitRef(repositoryIdentifier, ref,
				client);

		for (CheckRun checkRun : pendingMelnevoCheckRuns) {
			closeSingleCheckRun(client, repositoryIdentifier, checkRun);
		}
	}

	private static void closeSingleCheckRun(GitHubPullRequestClient client,
			PlatformRepositoryIdentifier repositoryId, CheckRun checkRun) throws ServiceCallException {
		// The builder starts from the fetched run, so only the conclusion and output title differ
		// from what GitHub returned.
		CheckRun updatedCheckRun = CheckRun.builder(checkRun).withConclusion(CheckRun.Conclusion.SKIPPED)
				.withOutputTitle("Manually stopped.").build();
		// Runs are updated one by one; a failure partway leaves the later runs for this ref still
		// in progress.
		client.updateCheckRun(repositoryId, checkRun.id(), updatedCheckRun);
	}

	private static List<CheckRun> fetchPendingMelnevoCheckRunsForGitRef(
			PlatformRepositoryIdentifier repositoryId,
			String ref, GitHubPullRequestClient client) throws ServiceCallException {
		// The status filter "in_progress" is sent to GitHub, so queued runs are never fetched and
		// never closed here.
		return client.getCheckRuns(repositoryId, ref, "in_progress").stream()
				.filter(DebugGitHubMelnevoCheckRunService::isMelnevoCheckRun)
				.toList();
	}

	/**
	 * A run counts as Melnevo's if either its output title starts with "Melnevo " (with the
	 * space) or its name starts with "Melnevo" (without it). Runs from other apps on the same
	 * ref therefore stay open.
	 */
	private static boolean isMelnevoCheckRun(CheckRun checkRun) {
		return checkRun.output().title().startsWith("Melnevo ") || checkRun.name().startsWith("Melnevo");
	}

	private GitHubPullRequestClient createGitHubClient(IndexLayer indexLayer,
			GlobalStorageSystem globalStorage, PlatformRepositoryIdentifier repositoryIdentifier,
			IProjectId projectId) throws StorageException, ProjectConfigurationException, ServiceCallException {
		// The connector is looked up only to obtain its GitHub server URL; credentials come from
		// the app-based helper and global storage.
		GitHubRepositoryConnectorDescriptor githubConnectorDescriptor = guessConnectorForRepository(indexLayer,
				globalStorage, repositoryIdentifier, projectId);
		return new GitHubAppBasedRepositoryAccessHelper<>(githubConnectorDescriptor.getGitHubServerUrl().url(),
				repositoryIdentifier.asRepositoryPath(), globalStorage, StorageException::new, LOGGER)
				.createGitHubPullRequestClient();
	}

	private GitHubRepositoryConnectorDescriptor guessConnectorForRepository(IndexLayer indexLayer,
			GlobalStorageSystem globalStorage, PlatformRepositoryIdentifier repositoryIdentifier,
			IProjectId projectId) throws StorageException, ProjectConfigurationException {

		// A configuration matches only if a descriptor can be created from it and that descriptor
		// is a GitHub repository connector.
		Predicate<ConnectorConfiguration> predicate = (ConnectorConfiguration configuration) -> ConnectorUtils
				.tryCreateConnectorDescriptor(configuration)
				.filter(descriptor -> descriptor instanceof GitHubRepositoryConnectorDescriptor)
				.isPresent();

		// The repository path from the request is passed along so the project's connectors can be
		// matched against it.
		Optional<ConnectorConfiguration> connectorConfiguration = MergeRequestUtils.guessConnectorFromProject(
				indexLayer, projectId, repositoryIdentifier.asRepositoryPath(), List.of(predicate));

		// No matching connector is reported as a client error (400), not a server failure.
		if (connectorConfiguration.isEmpty()) {
			throw new BadRequestException("Could not find GitHub connector for the given repository name.");
		}

		// The cast relies on the loaded connector having the same GitHub descriptor type that the
		// predicate accepted.
		return (GitHubRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(connectorConfiguration.get(),
				new ConfigurationInitializationContext(indexLayer, globalStorage.openGlobalIndex(
						ExternalCredentialsIndex.class)),
				serviceInfo.getInternalId());
	}
}
