package com.melnevo.ide.commons.precommit.tasks;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.tasks.FaultyValuesException;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Collects changes from all working copies on a specific {@link TargetSlot} and builds {@link UploadTarget} and
 * {@link UploadItem}s from it.
 */
/* package */ class SlotChangeCollector {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger(SlotChangeCollector.class);

	private final TargetSlot targetSlot;

	/**
	 * The top-level resources the pre-commit is being run for. Only changes contained in these will be uploaded.
	 */
	private final Set<ResourceReference> selectedResources;

	/**
	 * The local mapping roots needed for computing the remote resources to use in pre-commit results ({@link
	 * UploadTarget}).
	 */
	private Set<ResourceReference> mappingRoots;

	/**
	 * Optional restrictions for file types to consider. If this is empty everything is allowed.
	 */
	private final ImmutableSet<String> fileExtensionRestrictions;

	private final IResourceResolutionService resourceResolutionService;
	private final INotificationService notificationService;
	private final IResourceMappingService mappingService;

	/**
	 * Maps all checkouts on the {@link #targetSlot} to the revisions since which their changes are collected.
	 */
	private final Map<ICheckout, RevisionDescriptor> checkoutToLocalRevisionMap = new HashMap<>();

	/** The set of commit candidates to compute the targeted base commit from. */
	private final Set<CommitDescriptor> baseCommitCandidates = new HashSet<>();

	/** Constructor. */
	SlotChangeCollector(IServiceRegistry serviceRegistry, TargetSlot targetSlot,
						Set<ResourceReference> selectedResources, Set<ResourceReference> mappingRoots,
						Set<String> fileExtensionRestrictions) {
		LOGGER.traceEntry(null, targetSlot, selectedResources, mappingRoots, fileExtensionRestrictions);

		this.targetSlot = targetSlot;
		this.selectedResources = selectedResources;
		this.mappingRoots = mappingRoots;
		// The copy means later changes to the caller's set have no effect here. An empty set turns
		// off extension filtering in buildUploadItems.
		this.fileExtensionRestrictions = ImmutableSet.copyOf(fileExtensionRestrictions);
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);

		LOGGER.traceExit();
	}

	/**
	 * Adds a working copy with {@code checkout} and its known {@code newCandidates} that should be considered
	 * in the building of {@link UploadTarget}s and {@link UploadItem}s.
	 */
	void add(ICheckout checkout, RevisionDescriptor localRevision, Collection<CommitDescriptor> newCandidates) {
		LOGGER.traceEntry(null, checkout, localRevision, newCandidates);

		// Adding the same checkout again replaces its revision, but its earlier candidates stay in
		// the set.
		this.checkoutToLocalRevisionMap.put(checkout, localRevision);
		this.baseCommitCandidates.addAll(newCandidates);

		LOGGER.traceExit();
	}

	/**
	 * Builds the {@link UploadTarget} for all added working copies. Requires at least one working copy to be added
	 * using {@link #add(ICheckout, RevisionDescriptor, Collection)}. Also checks that all contained candidates
	 * reference the same remote branch.
	 */
	UploadTarget buildUploadTarget() throws FaultyValuesException {
		LOGGER.traceEntry();

		// This also guards the get() on the maximum below. Calls to add with only empty candidate
		// collections still fail here.
		Preconditions.checkState(!baseCommitCandidates.isEmpty(),
				"Need to call 'add' at least once before 'buildUploadTarget'");

		// Distinct branch names are counted. For example, candidates on "main" and "feature" give
		// 2 and are rejected, while several commits on one branch give 1.
		long numberOfContainedBranches =
				baseCommitCandidates.stream().map(CommitDescriptor::getBranchName).distinct().count();
		if (numberOfContainedBranches > 1) {
			throw new FaultyValuesException("Not all repositories are on the same remote branch");
		}

		// Once all candidates share one branch, the one with the newest timestamp becomes the base
		// commit.
		CommitDescriptor latestBaseCommit =
				baseCommitCandidates.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		return LOGGER.traceExit(new UploadTarget(targetSlot, latestBaseCommit));
	}

	/**
	 * Builds the {@link UploadItem}s based on all so-far added working copies.
	 */
	ImmutableSet<UploadItem> buildUploadItems() {
		LOGGER.traceEntry();

		ImmutableSet.Builder<UploadItem> uploadItems = ImmutableSet.builder();
		for (Map.Entry<ICheckout, RevisionDescriptor> entry : checkoutToLocalRevisionMap.entrySet()) {
			// A failing checkout is reported to the user and skipped. Items from the other
			// checkouts are still returned.
			try {
				ICheckout checkout = entry.getKey();
				RevisionDescriptor sinceRevision = entry.getValue();
				ChangeSet changeSet = checkout.getChanges(sinceRevision);
				LOGGER.trace("Changes since base commit: {}", changeSet);

				// The filters narrow the changes step by step. A change must lie within the
				// selection and within a mapping root. If restrictions are set, it must also have
				// an allowed extension.
				changeSet = changeSet.filter(selectedResources);
				LOGGER.trace("Changes filtered by selection: {}", changeSet);

				changeSet = changeSet.filter(mappingRoots);
				LOGGER.trace("Changes filtered by mapping roots: {}", changeSet);

				if (fileExtensionRestrictions.isEmpty()) {
					LOGGER.trace("Filtering of changes by file extension disabled");
				} else {
					changeSet = changeSet.filterByFileExtensions(fileExtensionRestrictions);
					LOGGER.trace("Changes filtered by file extensions: {}", changeSet);
				}

				uploadItems.addAll(toUploadItems(changeSet));
			} catch (CheckoutException e) {
				LOGGER.catching(e);
				notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			}
		}

		return LOGGER.traceExit(uploadItems.build());
	}

	/**
	 * Created, modified and removed files become ADDED, MODIFIED and REMOVED items. Any file
	 * without a remote mapping is dropped.
	 */
	private ImmutableSet<UploadItem> toUploadItems(ChangeSet changes) {
		ImmutableSet.Builder<UploadItem> uploadItems = ImmutableSet.builder();
		uploadItems.addAll(toUploadItems(UploadItem.EChange.ADDED, changes.getCreatedFiles()));
		uploadItems.addAll(toUploadItems(UploadItem.EChange.MODIFIED, changes.getModifiedFiles()));
		uploadItems.addAll(toUploadItems(UploadItem.EChange.REMOVED, changes.getRemovedFiles()));
		return uploadItems.build();
	}

	private ImmutableSet<UploadItem> toUploadItems(UploadItem.EChange change, Set<ResourceReference> changedFiles) {
		// Results are collected into a set, so equal items collapse into one.
		return changedFiles.stream().map(changedFile -> toUploadItem(change, changedFile))
				.filter(Optional::isPresent).map(Optional::get)
				.collect(ImmutableSet.toImmutableSet());
	}

	private Optional<UploadItem> toUploadItem(UploadItem.EChange change,
											  ResourceReference resourceReference) {
		// The size is determined before mapping, so it is also queried for files that are dropped
		// afterwards.
		long size = determineSize(change, resourceReference);

		Optional<RemoteResourceReference> remoteResource = toRemoteResourceOnBranch(resourceReference);
		if (!remoteResource.isPresent()) {
			LOGGER.debug("Could not determine remote resource for resource {}", resourceReference);
			return Optional.empty();
		}

		return Optional.of(new UploadItem(change, resourceReference, size, remoteResource.get()));
	}

	/**
	 * Removed files always get size 0. Only added or modified files are asked for their size.
	 */
	private long determineSize(UploadItem.EChange change, ResourceReference resourceReference) {
		if (change == UploadItem.EChange.ADDED || change == UploadItem.EChange.MODIFIED) {
			return resourceResolutionService.determineSize(resourceReference);
		}
		return 0;
	}

	private Optional<RemoteResourceReference> toRemoteResourceOnBranch(ResourceReference resourceReference) {
		ResourceMappingResult mappingResult = mappingService.map(resourceReference);
		if (!mappingResult.isSuccessful()) {
			LOGGER.warn("Resource {} cannot be mapped to a remote resource", resourceReference);
			return Optional.empty();
		}

		// The remote resource is resolved on the slot's pre-commit branch.
		return Optional.of(mappingResult.getMappedResource(
				new VcsResourceReference(resourceReference, targetSlot.getPreCommitBranch())));
	}
}
