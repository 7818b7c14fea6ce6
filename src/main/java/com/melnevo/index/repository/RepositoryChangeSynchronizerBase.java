package com.melnevo.index.repository;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatusUpdater;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The base step for synchronizing repository changes. This step ensures that a {@link ProjectConnectorStatusIndex}
 * is provided and manages its contents based on connector status logs. It also updates a
 * {@link RepositoryStateIndex} using {@link IChangeSynchronizerRepositoryConnection}s which must be provided by subclasses.
 */
public abstract class RepositoryChangeSynchronizerBase extends ChangeSynchronizerAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String CHANGE_RETRIEVER_CLASS_PARAMETER = "change-retriever-class";
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The change retriever the synchronizer should schedule for new commits. */
	@StepParameter(CHANGE_RETRIEVER_CLASS_PARAMETER)
	private Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass;

	/** This step will read and write the {@link ProjectConnectorStatusIndex} for the provided project and connector ID. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * The connector ID this step is scheduled for.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryStateIndex repositoryStateIndex;

	private ProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	@PostStepParameterInjection
	private void postInjection() {
		// Built after parameter injection because it needs connectorStatusIndex and connectorId,
		// which are null while the step is being constructed.
		this.projectConnectorStatusUpdater = new ProjectConnectorStatusUpdater(connectorStatusIndex, connectorId);
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer()
			throws Exception {
		return synchronizeWithErrorHandling().map(this::getPostTriggerActions).orElse(Collections.emptyList());
	}

	private @NonNull List<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> getPostTriggerActions(
			SynchronizationResult synchronizationResult) {
		List<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> actions = new ArrayList<>();
		// A change retriever is scheduled only when the repository state index actually changed.
		if (synchronizationResult.hadChanges()) {
			actions.add(new IPostTriggerAction.ScheduleChangeRetriever(TriggerId.ofChangeRetriever(changeRetrieverClass, connectorId)));
		}
		// Exhausted and rescheduled are mutually exclusive. With the defaults, an incomplete
		// synchronization is retried right away, because the delay is zero.
		if (synchronizationResult.fullySynchronized()) {
			actions.add(new IPostTriggerAction.MarkTriggerExhausted());
		} else if (shouldReScheduleIfNotExhausted()) {
			actions.add(new IPostTriggerAction.ScheduleChangeSynchronizer(
					TriggerId.ofChangeSynchronizer(getClass(), connectorId),
					DateTimeUtils.now().plus(rescheduleDelay())));
		}
		// Rate limiting is independent of the other actions and is added whenever the repository
		// asked for a delay.
		if (synchronizationResult.requestedRetryAfter() != null) {
			actions.add(new IPostTriggerAction.ApplyRateLimitingToTriggerResource(
					synchronizationResult.requestedRetryAfter()));
		}
		return actions;
	}

	/**
	 * Whether the change synchronizer should be scheduled again for the same connector, if the synchronization did not complete.
	 */
	protected boolean shouldReScheduleIfNotExhausted() {
		return true;
	}

	/**
	 * If the change synchronizer should be scheduled again, the delay after which it should be retried.
	 */
	protected Duration rescheduleDelay() {
		return Duration.ZERO;
	}

	/**
	 * Synchronizes the current repository state into the {@link RepositoryStateIndex} and updates the connector status
	 * accordingly.
	 *
	 * @return an empty optional if the synchronization failed with a {@link RepositoryException} or no
	 * 		{@link IChangeSynchronizerRepositoryConnection} could be created, otherwise the result
	 */
	private Optional<SynchronizationResult> synchronizeWithErrorHandling()
			throws StorageException, RescheduleRequestedException, RepositoryException {
		try {
			// The init status is written first, so a failure during synchronization replaces it
			// with a warning or error status.
			projectConnectorStatusUpdater.storeConnectorInitStatus();
			Optional<SynchronizationResult> synchronizationResult = synchronize();
			// Only reached on success; the status then reflects the errors and warnings logged
			// during the run.
			projectConnectorStatusUpdater.setConnectorStatusFromLogs();
			return synchronizationResult;
		} catch (RepositoryNeedsRollbackException | RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not synchronize repository: {}. Waiting for the next periodic run.", e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			// An ordinary repository failure is swallowed. With an empty result no post-trigger
			// actions are produced, and the next periodic run retries.
			return Optional.empty();
		}
	}

	private Optional<SynchronizationResult> synchronize()
			throws RepositoryException, RescheduleRequestedException, StorageException {
		Optional<IChangeSynchronizerRepositoryConnection> optionalConnection =
				createConnectionWithErrorHandling();
		if (optionalConnection.isEmpty()) {
			// nothing's been persisted, so there's nothing to roll back
			return Optional.empty();
		}
		// The connection is closed even if synchronize or updateState throws.
		try (IChangeSynchronizerRepositoryConnection connection = optionalConnection.get()) {
			boolean fullySynchronized = connection.synchronize();
			// The state is stored even when the synchronization is incomplete, so partial progress
			// is kept.
			boolean hadChanges = repositoryStateIndex.updateState(connection.getRepositoryState());
			return Optional.of(
					new SynchronizationResult(hadChanges, fullySynchronized, connection.getRequestedRetryAfter().orElse(null)));
		}
	}

	/**
	 * Creates a repository connection. If this fails, an error status is stored for the connector to tell the user
	 * about the connection creation issue, and an empty optional is returned.
	 */
	private Optional<IChangeSynchronizerRepositoryConnection> createConnectionWithErrorHandling() throws StorageException {
		try {
			return Optional.of(getRepositoryConnection());
		} catch (RepositoryException e) {
			LOGGER.atError()
					.withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS)
					.withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());
			LOGGER.atError()
					.log("Repository connection not available (probably a problem during initialization). " +
							 "Waiting for the next periodic run.");
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			return Optional.empty();
		}
	}

	/**
	 * Creates the {@link IChangeSynchronizerRepositoryConnection} to the repository.
	 */
	protected abstract IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException;

	private record SynchronizationResult(boolean hadChanges, boolean fullySynchronized,
										 @Nullable Instant requestedRetryAfter) {
	}
}
