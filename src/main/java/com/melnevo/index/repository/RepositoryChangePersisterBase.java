package com.melnevo.index.repository;

import org.solmerio.engine.index.repository.RepositoryChangeIndex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatusUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base {@link ChangePersisterAnalysisStep} implementation for repository commits. Calculates the changes for the
 * scheduled commit and stores them in the {@link RepositoryChangeIndex}.
 */
public abstract class RepositoryChangePersisterBase extends ChangePersisterAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Names of parameters used by this class. */
	public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

	/** Index mapping of local changed files to repository changes */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex localChangeIndex;

	/** Holds a inverted index of commit timestamps to commit descriptors. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** Holds the revision graph of versions retrieved from the repository. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/** Records the first code commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/** Holds meta-information, including the date of the earliest analysis, about the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * Whether to keep commits without changes instead of treating them as empty commits.
	 */
	@StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
	private boolean keepEmptyCommits = false;

	/** Facade for the commit tree that handles branch renaming. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/** Connection to the backing project repository */
	private IRepositoryConnection repositoryConnection;

	/**
	 * Utility to write the project connector status.
	 */
	private ProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	/**
	 * Runs the persister for the single scheduled commit. The commit tree is only read and written
	 * inside computeLocked, and the repository connection is always closed before returning or
	 * throwing.
	 */
	@Override
	public @NonNull Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {
		CCSMAssert.isNotNull(getSchedulingCommit(), "Scheduling commit must not be null");
		LOGGER.atDebug().log("Scheduled with input commit {}", getSchedulingCommit());

		// Created before the connection so that a failure in createConnectionWithErrorLogging can
		// still record an error status.
		projectConnectorStatusUpdater = new ProjectConnectorStatusUpdater(connectorStatusIndex,
				getConnectionIdentifier());

		// Opened outside the try, so on failure there is no connection to close and the finally
		// block never sees a null connection.
		repositoryConnection = createConnectionWithErrorLogging();
		try {
			projectConnectorStatusUpdater.storeConnectorInitStatus();
			Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> postTriggerActions = commitTreeIndex
					.computeLocked( commitTreeAccess -> {
						// Get the latest state of the branch renaming constraints. This must happen in the locked state
						// so they do not change while we are working with the commit tree.
						this.branchRenamingFacade = new BranchRenamingCommitTreeFacade(
								repositoryConnection.getBranchTransformations(),
								commitTreeIndex
						);
						return persistChangesWithErrorHandling(commitTreeAccess);
					});
			// Runs only when the locked computation returned normally; a rethrown exception leaves
			// the status as stored by the handler.
			projectConnectorStatusUpdater.setConnectorStatusFromLogs();
			// Rate limiting is read after the work is done, so any retry-after requested during
			// the whole run is included.
			return withRequestedRateLimiting(postTriggerActions);
		} finally {
			closeRepositoryConnection();
		}
	}

	/**
	 * Appends at most one rate-limiting action: getRequestedRetryAfter is mapped and streamed as
	 * an optional, so it yields zero or one element.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> withRequestedRateLimiting(
			Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> postTriggerActions) {
		return Stream.concat(
				postTriggerActions.stream(),
				repositoryConnection.getRequestedRetryAfter()
						.map(IPostTriggerAction.ApplyRateLimitingToTriggerResource::new)
						.stream()
		).toList();
	}

	/**
	 * Creates the repository connection while logging and re-throwing exceptions.
	 */
	private IRepositoryConnection createConnectionWithErrorLogging() throws StorageException, RepositoryException {
		try {
			return createRepositoryConnection();
		} catch (RepositoryException e) {
			// Logged with the connector-status marker, so setConnectorStatusFromLogs can later
			// pick up this message.
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());
			LOGGER.atError().log(
					"Repository connection not available (probably a problem during initialization). Resetting commit tree commit {}.",
					getSchedulingCommit());
			// The status updater must already exist here, which is why executeChangePersister
			// creates it before connecting.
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
	 * Persists the setting of the commit current commit being handled along with some error handling, general logging
	 * and also persisting the error in the status index.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChangesWithErrorHandling(
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess
	) throws StorageException, RepositoryException, RescheduleRequestedException {
		// A rollback request is turned into actions and the run ends normally. Every other failure
		// is recorded in the status index and rethrown, so the step is rescheduled, since
		// shouldRescheduleOnError is true.
		try {
			return persistChanges(commitTreeAccess);
		} catch (RepositoryNeedsRollbackException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			// The warning is stored before the commit tree is reset, so the reason stays visible
			// even though no exception leaves this method.
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(
					getSchedulingCommit(),
					commitTreeIndex,
					branchRenamingFacade,
					e
			);
		} catch (RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			throw e;
		} catch (Throwable t) {
			LOGGER.atFatal().log(
					"Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);
			throw t;
		}
	}

	/**
	 * Steps must run in this order. The node state is set first so that
	 * extractAndUpdateSchedulableCommits sees this commit as done, and the tree is only persisted
	 * afterwards in writeToIndexes.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChanges(
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess
	) throws RepositoryException, StorageException, RescheduleRequestedException {
		CommitTreeNode commitTreeNode = branchRenamingFacade.findScheduledNodeByAdjustedCommitDescriptor(
				getSchedulingCommit());

		// A missing node means the tree no longer matches the scheduled commit, so the tree is
		// reset instead of computing changes against it.
		if (commitTreeNode == null) {
			// The scheduled commit is not in the commit tree, so reset and request a rollback.
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(
					getSchedulingCommit(),
					commitTreeIndex,
					branchRenamingFacade
			);
		}

		RepositoryChangeSetCalculator.Result processingResult = RepositoryChangeSetCalculator.calculateChangeSet(
				commitDescriptorIndex,
				RepositoryChangeSetCalculator.EEmptyCommitsStrategy.of(keepEmptyCommits),
				branchRenamingFacade,
				repositoryConnection,
				getSchedulingCommit(),
				commitTreeNode
		);

		// An empty commit is marked empty rather than processed. The same wasEmpty flag also
		// decides the first-code-commit update and the content-skipped announcement.
		setCommitTreeNodeState(commitTreeNode, processingResult.wasEmpty());

		CommitSchedulingResult commitSchedulingResult = branchRenamingFacade.extractAndUpdateSchedulableCommits(
				ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex, this::getLatestRevisionForDefaultBranch));
		boolean needsRescheduleExternalDataTriggers = writeToIndexes(processingResult, commitTreeAccess);
		return calculatePostTriggerActions(
				commitSchedulingResult,
				needsRescheduleExternalDataTriggers,
				commitTreeNode,
				processingResult
		);
	}

	private static void setCommitTreeNodeState(CommitTreeNode commitTreeNode, boolean wasEmpty) {
		if (wasEmpty) {
			commitTreeNode.setEmpty();
		} else {
			commitTreeNode.setProcessed();
		}
	}

	/**
	 * Writes the detected change to the indexes.
	 *
	 * @return <code>true</code> if this was the first commit found for this connector.
	 */
	private boolean writeToIndexes(RepositoryChangeSetCalculator.Result processingResult, CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess) throws StorageException {
		// Persists the tree changes made by setCommitTreeNodeState and the scheduling update,
		// within the same lock as computeLocked.
		branchRenamingFacade.persist(commitTreeAccess);
		// Runs for empty commits too; changeEntriesToAdd may still carry entries.
		localChangeIndex.addChangedFiles(processingResult.changeEntriesToAdd());
		if (!processingResult.wasEmpty()) {
			// Only non-empty commits can count as the first code commit. A true result triggers
			// rescheduling of external data triggers.
			return firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		} else {
			return false;
		}
	}

	private List<IPostTriggerAction.IChangePersisterPostTriggerAction> calculatePostTriggerActions(
			CommitSchedulingResult commitSchedulingResult,
			boolean needsRescheduleExternalDataTriggers,
			CommitTreeNode commitTreeNode,
			RepositoryChangeSetCalculator.Result processingResult
	) {
		// Copied into a new ArrayList because further actions are appended below and the returned
		// collection may not be modifiable.
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>(
				commitSchedulingResult.changePersisterPostTriggerActions(
						TriggerId.ofChangePersister(getClass(), getConnectionIdentifier())
				)
		);
		if (needsRescheduleExternalDataTriggers) {
			actions.add(new IPostTriggerAction.ScheduleExternalDataTriggers());
		}
		if (processingResult.wasEmpty()) {
			// The commit was empty, so announce that its content was skipped.
			actions.add(new IPostTriggerAction.AnnounceContentSkipped(
					Map.of(commitTreeNode.getRevision().getRevision(),
							commitTreeNode.getCommitDescriptorWithAdjustedTimestamp())
			));
		}
		return actions;
	}

	/**
	 * Returns the latest revision known for the default branch. Returns <code>null</code> if no commit for the default
	 * branch is known.
	 */
	protected @Nullable String getLatestRevisionForDefaultBranch() throws RepositoryException {
		// Returns null when the default branch has no contained revision; the skip oracle receives
		// this supplier.
		return branchRenamingFacade
				.getLatestContainedRevisionForBranch(repositoryConnection.getDefaultBranchName())
				.orElse(null)
				;
	}

	/** Creates a repository connection. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;


	/** Identifier of the repository this class is connected to. */
	protected abstract String getConnectionIdentifier();

	/**
	 * Final so subclasses cannot turn off rescheduling, which the rethrow-based error handling
	 * above relies on.
	 */
	@Override
	public final boolean shouldRescheduleOnError() {
		return true;
	}
}
