package com.melnevo.index.repository;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import com.melnevo.index.repository.committree.AdjustAllCommitsToOriginalTimestamp;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatusUpdater;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Base {@link ChangeRetrieverAnalysisStep} implementation for determining newly committed {@link CommitDescriptor}s on
 * a repository.
 */
public abstract class RepositoryChangeRetrieverBase extends ChangeRetrieverAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Dynamic index of the repository. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private RepositoryStateIndex repositoryStateIndex;

	/** Holds the revision graph of versions retrieved from the repository. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Inverted index of adjusted timestamps to to-be-adjusted timestamps and it's encoding-decoding logic for
	 * non-linear history
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Set of all repository revisions already known.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex revisionIndex;

	/** Holds meta-information, including the date of the earliest analysis, about the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * Matching {@link ChangePersisterAnalysisStep} for this step to trigger.
	 */
	@StepParameter("change-persister-class")
	private Class<? extends ChangePersisterAnalysisStep> changePersisterClass;

	/** Facade for the commit tree that handles branch renaming. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/** Connection to the backing project repository */
	private IChangeRetrieverRepositoryConnection repositoryConnection;

	/**
	 * Utility to write the project connector status.
	 */
	private ProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	/**
	 * Runs the retriever. The commit tree is only read and written inside computeLocked, and the
	 * connection is always closed before returning or throwing.
	 */
	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		projectConnectorStatusUpdater = new ProjectConnectorStatusUpdater(connectorStatusIndex,
				getConnectionIdentifier());

		// Opened outside the try, so on failure there is no connection to close and the finally
		// block never sees a null connection.
		repositoryConnection = createConnectionWithErrorHandling();
		try {
			projectConnectorStatusUpdater.storeConnectorInitStatus();
			Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions = commitTreeIndex
					.computeLocked( commitTreeAccess -> {
						// Get the latest state of the branch renaming constraints. This must happen in the locked state
						// so they do not change while we are working with the commit tree.
						this.branchRenamingFacade = new BranchRenamingCommitTreeFacade(
								repositoryConnection.getBranchTransformations(),
								commitTreeIndex
						);
						return expandCommitTreeWithErrorHandling(commitTreeAccess);
					});
			// On the returned paths of the error handler this also runs, so statuses stored there
			// are combined with the logged errors.
			projectConnectorStatusUpdater.setConnectorStatusFromLogs();
			return withRequestedRateLimiting(postTriggerActions);
		} finally {
			closeRepositoryConnection();
		}
	}

	/**
	 * Appends at most one rate-limiting action, taken from the optional retry-after of the
	 * connection.
	 */
	private Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> withRequestedRateLimiting(
			Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions) {
		return Stream.concat(
				postTriggerActions.stream(),
				repositoryConnection.getRequestedRetryAfter()
						.map(IPostTriggerAction.ApplyRateLimitingToTriggerResource::new)
						.stream()
		).toList();
	}

	/**
	 * Expands the commit tree with error handling for the detection process.
	 */
	private Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTreeWithErrorHandling(
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess
	) throws StorageException, RescheduleRequestedException {
		// Unlike the persister, repository errors are swallowed here.
		// They are recorded in the status index and an empty action list is returned, so the step
		// completes without triggering a persister run. RescheduleRequestedException and
		// unexpected throwables propagate.
		try {
			return expandCommitTree(commitTreeAccess);
		} catch (RepositoryNeedsRollbackException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			// Unlike the persister, this does not reset the commit tree; it only builds the
			// rollback request from the exception.
			return ChangeRetrieverUtils.createRollbackRequestForExceptions(branchRenamingFacade, e);
		} catch (RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			return Collections.emptyList();
		} catch (Throwable t) {
			// Unexpected exceptions are logged and stored as connector error, then rethrown for rescheduling.
			LOGGER.atFatal().log(
					"Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);
			throw t;
		}
	}

	/**
	 * The known revisions must be read before expansion, because the expansion adds new entries to
	 * revisionIndex. The health-monitoring hook compares against this earlier snapshot.
	 */
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTree(
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess
	) throws RepositoryException, StorageException, RescheduleRequestedException {
		List<String> knownConnectorRevisionsBeforeExpansion =
				revisionIndex.getAllKnownRepositoryRevisions()
						.filter((descriptor, revAndRepo) -> revAndRepo.repositoryIdentifier().equals(getConnectionIdentifier()))
						.mapSecond(RepositoryRevisionIndex.RevisionAndRepository::revision)
						.getSecondList();

		long expansionTimestamp = System.currentTimeMillis();
		CommitTreeExpansionResult expansionResult = repositoryConnection.expandCommitTree(branchRenamingFacade);
		branchRenamingFacade.setLastExpanded(expansionTimestamp);
		// Timestamps are adjusted over all raw nodes, not only added ones, before scheduling,
		// which works on the adjusted timestamps.
		getCommitTreeNodeAdjuster().adjustTimestamps(branchRenamingFacade.getAllRawNodes());
		updateRepositoryRevisionIndex(expansionResult.addedNodes);
		recordChangeRetrieverRunForWebhookHealthMonitoring(
				new HashSet<>(knownConnectorRevisionsBeforeExpansion),
				expansionResult
		);

		// Create the triggers that notify the persister, then persist the updated commit tree.
		Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions = scheduleNextCommits(
				expansionResult.addedNodes
		);
		// Persisted after scheduling so that the scheduling state updated by
		// extractAndUpdateSchedulableCommits is written too.
		branchRenamingFacade.persist(commitTreeAccess);
		return postTriggerActions;
	}

	/**
	 * Creates the repository connection with error handling for exceptions.
	 */
	private IChangeRetrieverRepositoryConnection createConnectionWithErrorHandling() throws StorageException,
			RescheduleRequestedException, RepositoryException {
		try {
			return createRepositoryConnection();
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());
			// The exception is rethrown, so execution ends here and the finally block in
			// executeChangeRetriever is never reached.
			LOGGER.atError().log("Repository connection not available (probably a problem during initialization). Retrying.");
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			throw e;
		}
	}

	/** Closes the repository connection. */
	private void closeRepositoryConnection() {
		try {
			repositoryConnection.close();
		} catch (RepositoryException e) {
			LOGGER.atError().withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
		}
	}

	/**
	 * Schedules new commits found for the {@link ChangePersisterAnalysisStep}.
	 */
	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> scheduleNextCommits(Collection<? extends ICommitTreeNode> addedNodes)
			throws StorageException, RepositoryException {
		CommitSchedulingResult commitSchedulingResult = branchRenamingFacade.extractAndUpdateSchedulableCommits(
				ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex, this::getLatestRevisionForDefaultBranch)
		);

		// Skipped commits never reach the persister, so they are marked processed in the revision
		// index directly.
		for (CommitSchedulingResult.SkippedCommit skipped : commitSchedulingResult.skippedCommits()) {
			revisionIndex.setProcessedCommit(
					new RepositoryRevisionIndex.RevisionAndRepository(skipped.revision(), getConnectionIdentifier()),
					skipped.commitDescriptor()
			);
		}

		// The trigger targets the configured persister class, not this class, unlike the
		// persister's own trigger id.
		return commitSchedulingResult.changeRetrieverActions(
				TriggerId.ofChangePersister(changePersisterClass, getConnectionIdentifier()),
				addedNodes
		);
	}

	/**
	 * Hook to record change retriever runs for webhook health monitoring. Does nothing by default.
	 */
	protected void recordChangeRetrieverRunForWebhookHealthMonitoring(
			Set<String> previouslyKnownConnectorRevisions,
			CommitTreeExpansionResult expansionResult
	) throws StorageException {
		// Normally, NOOP here. Plugins may extend the change retrievers and use stuff like the
		// WebhookHealthRecorder to extract additional data.
	}

	/** Updates the repository revision index based on the newly found revisions. */
	protected void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		// Storage failures are wrapped as RepositoryException, so the caller records them as
		// connector errors rather than propagating StorageException.
		try {
			revisionIndex.setKnownRepositoryCommits(addedNodes, repositoryConnection.getConnectionIdentifier());
			// Active revisions are taken from all nodes of the facade after expansion, replacing
			// the previous set for this connector.
			HashSet<String> activeRevisions = branchRenamingFacade.getAllNodes().stream()
					.map(node -> node.getRevision().getRevision())
					.collect(Collectors.toCollection(HashSet::new));
			revisionIndex.setActiveRevisions(getConnectionIdentifier(), activeRevisions);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the {@link ICommitTreeNodeAdjuster} to use.
	 */
	private ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Code repositories get their timestamps adjusted. Other repositories are set back to the
		// original timestamps, with both recorded in timestampAdjustmentIndex.
		if (repositoryConnection.isCodeRepository()) {
			return new AdjustAllCommits(timestampAdjustmentIndex);
		} else {
			return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
		}
	}

	/**
	 * Returns the latest revision known for the default branch. Returns <code>null</code> if no commit for the default
	 * branch is known.
	 */
	protected @Nullable String getLatestRevisionForDefaultBranch() throws RepositoryException {
		// Returns null when the default branch has no contained revision. The facade must already
		// be set, so this is only valid inside the locked computation.
		return branchRenamingFacade
				.getLatestContainedRevisionForBranch(repositoryConnection.getDefaultBranchName())
				.orElse(null)
				;
	}

	/**
	 * Returns the facade for the commit tree. May only be called <b>inside</b> the
	 * {@link CommitTreeIndex#computeLocked(CommitTreeIndex.LockedFunction)}.
	 */
	@TestOnly
	protected BranchRenamingCommitTreeFacade getBranchRenamingFacade() {
		return branchRenamingFacade;
	}

	/** Returns the connection to the repository this class is connected to. */
	protected IChangeRetrieverRepositoryConnection getRepositoryConnection() {
		return repositoryConnection;
	}

	/** Creates a repository connection. */
	protected abstract IChangeRetrieverRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException, RescheduleRequestedException;

	/** Identifier of the repository this class is connected to. */
	protected abstract String getConnectionIdentifier();

	@Override
	public boolean shouldRescheduleOnError() {
		return true;
	}
}
