/*
 * Uploads local changes to the server for pre-commit analysis against a base commit, waits for the
 * result and records it for the target slot. The run method first clears the slot's stored
 * results, then sends the contents of updated files and the paths of removed files. It polls for
 * the finding delta and turns it into finding updates. Only findings whose path matches the remote
 * path of one of the uploaded items are kept, and each is linked back to that item's local
 * resource. An interruption or a failed service call stores failed results for the items instead.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Executes the necessary API calls to upload {@link UploadItem}s to be pre-committed on a certain (target) commit
 * ({@link UploadTarget}).
 * <p>
 * Information for uploads and pre-commit results fetching is passed & transformed into Melnevo-compatible format, HTTP
 * calls are delegated to {@link IMelnevoConnectorService}.
 */
public class UploadUploadItemsTask extends TaskBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger(UploadUploadItemsTask.class);
	private final UploadTarget target;
	private final IResourceResolutionService resourceResolutionService;
	private final Collection<UploadItem> items;
	private final IServerCredentialsManager credentialsManager;
	private final IMelnevoConnectorService connectorService;
	private final IPreCommitResultsStore preCommitResultsStore;
	private final INotificationService notificationService;

	/** Constructor. */
	public UploadUploadItemsTask(IServiceRegistry serviceRegistry, UploadTarget target,
								 Collection<UploadItem> items) {
		// The message pattern takes the server URL as {0} and the project id as {1}, so the title
		// reads "Fetching pre-commit results for <project> @ <server URL>".
		super(target.getTargetSlot(), MessageFormat
				.format("Fetching pre-commit results for {1} @ {0}", target.getTargetSlot().getServerUrl(),
						target.getTargetSlot().getProjectId()), ETaskVisibility.OBVIOUS);
		this.target = target;
		this.items = items;

		resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		preCommitResultsStore = serviceRegistry.getService(IPreCommitResultsStore.class);
		notificationService = serviceRegistry.getService(INotificationService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, target, items);

		TargetSlot targetSlot = target.getTargetSlot();
		try {
			// Old results are invalidated before anything is uploaded, so the slot never shows
			// earlier results while this run is pending. Each outcome below replaces them with
			// either successful or failed results.
			preCommitResultsStore.invalidateResults(targetSlot);
			Collection<FindingUpdate> findingUpdates = uploadUploadItems(target, items);
			preCommitResultsStore.storeSuccessfulPreCommitResults(targetSlot, findingUpdates, items);
			notificationService.showPreCommitResultsAvailableInfo(targetSlot, findingUpdates);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			preCommitResultsStore.storeFailedPreCommitResults(targetSlot, items);
			// Catching the InterruptedException clears the thread's interrupt flag, so it is set
			// again here to let callers up the stack see the interruption.
			Thread.currentThread().interrupt();
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// The items passed to this method are stored as failed, and the user is then shown a
			// connection error with the server state derived from the exception.
			preCommitResultsStore.storeFailedPreCommitResults(targetSlot, items);
			notificationService
					.showConnectionError(INotificationService.ECause.DIRECT, targetSlot.getServerUrl(),
							MelnevoConnectorUtils.deduceServerStateFromException(e));
		} finally {
			LOGGER.traceExit();
		}
	}

	private Collection<FindingUpdate> uploadUploadItems(UploadTarget target,
														Collection<UploadItem> items)
			throws ServiceCallException, InterruptedException {

		TargetSlot targetSlot = target.getTargetSlot();
		PublicProjectId projectId = new PublicProjectId(targetSlot.getProjectId());
		// This is null when the credentials manager has no server stored for the slot's URL, and
		// the null is passed on to the connector calls unchanged.
		NamedServerDetails serverDetails = credentialsManager.getServer(targetSlot.getServerUrl()).orElse(null);

		CommitDescriptor baseCommit = target.getBaseCommit();

		LOGGER.debug("Uploading pre-commit changes to {} @ {} for {}", projectId, serverDetails, baseCommit);
		connectorService.uploadPreCommitData(serverDetails, projectId, baseCommit, computeUpdatedPaths(items),
				computeRemovedPaths(items));

		// The lambda returns an empty Optional while the server has no result yet, and the
		// 5-second interval matches the log message. The loop ends only when a delta is present or
		// the call throws.
		FindingDelta delta = ServiceCallUtils.pollRepeatedly(() -> {
			LOGGER.debug("Attempting to fetch pre-commit results from {} @ {}", projectId, serverDetails);
			Optional<FindingDelta> result = connectorService.fetchPreCommitResult(serverDetails, projectId);
			if (result.isPresent()) {
				LOGGER.debug("Got pre-commit results");
			} else {
				LOGGER.debug("Got no pre-commit results yet; trying again in 5 seconds");
			}
			return result;
		}, 5, TimeUnit.SECONDS);

		return convertToFindingUpdates(delta);
	}

	private Set<FindingUpdate> convertToFindingUpdates(FindingDelta delta) {
		Set<FindingUpdate> addedFindingsInUpload =
				extractFindingUpdates(FindingUpdate.EType.ADDED, delta.getAddedFindings());
		// Findings that the delta reports in changed code are labelled MISSED, which is separate
		// from the findings reported as added or removed.
		Set<FindingUpdate> findingsInChangedCodeInUpload =
				extractFindingUpdates(FindingUpdate.EType.MISSED, delta
						.getFindingsInChangedCode());
		Set<FindingUpdate> removedFindingsInUpload =
				extractFindingUpdates(FindingUpdate.EType.REMOVED, delta.getRemovedFindings());
		// The three sets are merged into one, so any update that appears in more than one set
		// counts once, as decided by FindingUpdate equality.
		return CollectionUtils
				.unionSet(addedFindingsInUpload, findingsInChangedCodeInUpload, removedFindingsInUpload);
	}

	private Map<UniformPath, String> computeUpdatedPaths(Collection<UploadItem> uploadItems) {
		Set<UploadItem> updatedItems = uploadItems.stream().filter(UploadItem::isUpdated).collect(Collectors.toSet());
		Map<UniformPath, String> updatedPaths = new HashMap<>();
		for (UploadItem uploadItem : updatedItems) {
			UniformPath path = uploadItem.getRemoteResource().getUniformPath();
			// When the contents cannot be read, the path is silently left out of the upload map,
			// but the item stays in the items list that is later matched against findings.
			Optional<String> contents = resourceResolutionService.readContents(uploadItem.getLocalResource());
			contents.ifPresent(
					fileContents -> updatedPaths.put(path, fileContents)
			);
		}
		return updatedPaths;
	}

	/**
	 * Removed files are sent only as remote paths, with no contents, and only items that report
	 * isRemoved are included.
	 */
	private static Set<UniformPath> computeRemovedPaths(Collection<UploadItem> uploadItems) {
		return uploadItems.stream().filter(UploadItem::isRemoved).map(
				uploadItem -> uploadItem.getRemoteResource().getUniformPath()).collect(Collectors.toSet());
	}

	private Set<FindingUpdate> extractFindingUpdates(FindingUpdate.EType change,
													 Collection<TrackedFinding> trackedFindings) {
		// A finding is dropped when it matches no uploaded item or when it cannot be converted, so
		// the result holds only findings in uploaded files.
		return trackedFindings.stream().map(this::extractFinding).filter(Optional::isPresent).map(Optional::get)
				.map(finding -> new FindingUpdate(change, finding))
				.collect(Collectors.toSet());
	}

	private Optional<Finding> extractFinding(TrackedFinding trackedFinding) {
		UniformPath uniformPath =
				UniformPathCompatibilityUtil.convert(trackedFinding.getLocation().getUniformPath());
		// Each finding's path is checked against every item in turn. If several items share the
		// same remote path, findAny may return any one of them.
		Optional<UploadItem> matchedUploadItem = items.stream()
				.filter(item -> item.getRemoteResource().getUniformPath().equals(uniformPath)).findAny();

		if (!matchedUploadItem.isPresent()) {
			return Optional.empty();
		}

		// The branch comes from the base commit and not from the slot's pre-commit branch. The
		// local and remote resources come from the item whose path matched.
		Optional<Finding> finding = FindingUtils
				.extractFinding(trackedFinding, target.getBaseCommit().getBranchName(),
						matchedUploadItem.get().getLocalResource(),
						matchedUploadItem.get().getRemoteResource());
		if (!finding.isPresent()) {
			LOGGER.warn("Could not extract finding from DTO: {}", trackedFinding);
		}

		return finding;
	}
}
