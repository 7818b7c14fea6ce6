/*
 * Fetches the findings of a set of local resources as a background task, delegating the work to
 * one of two fetchers that the constructor picks. The branch fetcher first marks every resource as
 * pending. For each resource it then maps it to a server file, settles on a branch (the configured
 * one, then the checked-out one, then the project's default from the server), asks the server for
 * that file's findings at the latest commit on that branch and stores them in the fetch-state
 * service. Each failure path records an error kind there and, for mapping, server, project and
 * connection problems, shows a notification.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.ResourceMappingResult.MappingFailure;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Fetches the findings of local files: through a pre-commit analysis of their current content, or those the server
 * has for the files on their branch. The results go to the {@link IFindingFetchStateService}.
 */
public class FetchFindingsTask extends TaskBase {

	/** Seconds between polls for pending pre-commit results. */
	private static final int PRE_COMMIT_POLLING_INTERVAL_SECONDS = 2;

	private final Set<ResourceReference> resources;
	/**
	 * Chosen once in the constructor and used for the whole run of the task.
	 */
	private final IFindingsFetcher fetcher;

	/** Constructor. */
	public FetchFindingsTask(IServiceRegistry serviceRegistry, Set<ResourceReference> resources,
			boolean usePreCommitBranch, INotificationService.ECause cause, boolean ignoreCache) {
		super("Fetching findings");
		this.resources = resources;
		// The task passes itself as owner, which is how the branch fetcher checks for
		// cancellation; the pre-commit fetcher also gets the polling interval and the ignore-cache
		// flag.
		if (usePreCommitBranch) {
			fetcher = new PreCommitFindingsFetcher(serviceRegistry, cause, PRE_COMMIT_POLLING_INTERVAL_SECONDS, this,
					ignoreCache);
		} else {
			fetcher = new BranchFindingsFetcher(serviceRegistry, cause, this);
		}
	}

	@Override
	protected void run() {
		// Only fetch is called here; delete is not used by this task.
		fetcher.fetch(resources);
	}

	/** Fetches the findings of resources and tells the server about deleted ones. */
	interface IFindingsFetcher {

		/** Fetches the findings of the resources. */
		void fetch(Set<ResourceReference> fetchFileResources);

		/** Handles the deletion of the resources. */
		void delete(Set<ResourceReference> deletedFileResources);
	}

	/** Fetches the findings the server has for the files on their branch (or the project's default branch). */
	private static class BranchFindingsFetcher implements IFindingsFetcher {

		private static final Logger LOGGER = LogManager.getLogger(BranchFindingsFetcher.class);

		private final INotificationService.ECause cause;
		private final TaskBase ownerTask;
		private final INotificationService notificationService;
		private final ICheckoutFactory checkoutFactory;
		private final IMelnevoServerManager serverManager;
		private final IMelnevoConnectorService connectorService;
		private final IResourceMappingService mappingService;
		private final IFindingFetchStateService findingStateService;

		private BranchFindingsFetcher(IServiceRegistry serviceRegistry, INotificationService.ECause cause,
				TaskBase ownerTask) {
			this.cause = cause;
			this.ownerTask = ownerTask;
			notificationService = serviceRegistry.getService(INotificationService.class);
			checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
			serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
			connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
			mappingService = serviceRegistry.getService(IResourceMappingService.class);
			findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		}

		@Override
		public void fetch(Set<ResourceReference> fetchFileResources) {
			// Marking every resource as pending before the loop lets the state service see all of
			// them in progress while the earlier ones are still being fetched.
			fetchFileResources.forEach(findingStateService::setFindingsFetchPending);
			for (ResourceReference resource : fetchFileResources) {
				// Cancellation is checked between resources and does not interrupt one already
				// being fetched; every resource after the cancel request is marked CANCELED so it
				// does not stay pending.
				if (ownerTask.isCancelRequested()) {
					findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.CANCELED,
							"Fetching findings canceled.");
				} else {
					fetch(resource);
				}
			}
		}

		private void fetch(ResourceReference resource) {
			// A failed mapping stops here: the user is notified and MAPPING is recorded with the
			// failure's text.
			ResourceMappingResult mappingResult = mappingService.map(resource);
			if (!mappingResult.isSuccessful()) {
				notificationService.showFailedMappingMessage(cause, resource, mappingResult.getMappingFailure());
				findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.MAPPING,
						mappingResult.getMappingFailure().toString());
				return;
			}
			// Null when no branch is configured and none is checked out; the remote reference then
			// carries no branch, and the fetch below uses the server's default branch.
			String branch = MappingUtils.getBranch(checkoutFactory, resource, mappingResult).orElse(null);
			RemoteResourceReference remoteResource = mappingResult
					.getMappedResource(new VcsResourceReference(resource, branch));
			// The mapped URL may match no known server; this is also recorded as a MAPPING error.
			Optional<NamedServerDetails> server = serverManager.getServer(remoteResource.getServerUrl());
			if (server.isEmpty()) {
				notificationService.showServerUrlNotFoundError(remoteResource.getServerUrl());
				findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.MAPPING,
						"Server URL not found: " + remoteResource.getServerUrl());
				return;
			}
			PublicProjectId project = PublicProjectId.of(remoteResource.getMelnevoProject());
			try {
				// The default-branch lookup sits inside the try, so its project and connection
				// errors are handled by the catch blocks below.
				String fetchBranch = branch != null ? branch
						: connectorService.getDefaultBranch(server.get(), project);
				// FindingUtils.extractFinding may yield an empty result, and flatMap drops those,
				// so the stored list can be shorter than the server's response.
				List<Finding> findings = connectorService.getFindings(server.get(), project,
						remoteResource.getUniformPath(), false, CommitDescriptor.latestOnBranch(fetchBranch), false,
						null).getFindings().stream()
						.map(finding -> FindingUtils.extractFinding(finding, fetchBranch, resource, remoteResource))
						.flatMap(Optional::stream).toList();
				findingStateService.setFindingsFetchSuccessful(resource, findings);
			} catch (ProjectNotFoundException e) {
				// An unknown project is shown to the user as a PROJECT_UNKNOWN mapping failure but
				// recorded as an API error.
				LOGGER.catching(e);
				notificationService.showFailedMappingMessage(cause, resource, new MappingFailure(
						MappingFailure.EType.PROJECT_UNKNOWN, resource, remoteResource.getMelnevoProject()));
				findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.API, e.getMessage());
			} catch (ServiceCallException e) {
				// For all other service errors, the server state shown is deduced from the
				// exception, and NETWORK is recorded with the status message.
				LOGGER.catching(e);
				notificationService.showConnectionError(cause, remoteResource.getServerUrl(),
						MelnevoConnectorUtils.deduceServerStateFromException(e));
				findingStateService.setFindingsFetchFailure(resource, EFindingFetchError.NETWORK,
						e.getStatusMessage());
			}
		}

		/** Deleted files have no findings. */
		@Override
		public void delete(Set<ResourceReference> deletedFileResources) {
			// Deleted files are recorded as fetched with an empty list, not as a failure, so any
			// findings they had before are cleared.
			deletedFileResources.forEach(resource -> findingStateService.setFindingsFetchSuccessful(resource,
					List.of()));
		}
	}
}
