package com.melnevo.index.repository.status;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates the status of one connector of a project during one run of a connector step: errors and warnings of the run
 * are stored as they occur; at the end of a run without them, the connector is marked healthy.
 */
public class ProjectConnectorStatusUpdater {

	private final ProjectConnectorStatusIndex statusIndex;

	private final String connectorIdentifier;

	/** Whether an error or warning was stored during this run. */
	private boolean problemStored = false;

	/** Constructor. */
	public ProjectConnectorStatusUpdater(ProjectConnectorStatusIndex statusIndex, String connectorIdentifier) {
		this.statusIndex = statusIndex;
		this.connectorIdentifier = connectorIdentifier;
	}

	/** Stores the initial status of the connector, unless it already has a status. */
	public void storeConnectorInitStatus() throws StorageException {
		if (statusIndex.getStatus(connectorIdentifier) == null) {
			statusIndex.setStatus(new ProjectConnectorStatus(connectorIdentifier, EConnectorStatus.INIT, 0,
					System.currentTimeMillis(), null));
		}
	}

	/** Stores that the run failed with the given error. */
	public void storeConnectorErrorStatus(Throwable error) throws StorageException {
		String message = error.getMessage();
		if (message == null) {
			message = error.getClass().getSimpleName();
		}
		storeStatus(EConnectorStatus.ERROR, message);
	}

	/** Stores that the run had a problem described by the given message. */
	public void storeConnectorWarningStatus(@Nullable String message) throws StorageException {
		storeStatus(EConnectorStatus.WARNING, message);
	}

	/** Marks the connector as healthy unless an error or warning was stored during this run. */
	public void setConnectorStatusFromLogs() throws StorageException {
		if (!problemStored) {
			long now = System.currentTimeMillis();
			statusIndex.setStatus(new ProjectConnectorStatus(connectorIdentifier, EConnectorStatus.HEALTHY, now, now,
					null));
		}
	}

	private void storeStatus(EConnectorStatus status, @Nullable String message) throws StorageException {
		problemStored = true;
		ProjectConnectorStatus former = statusIndex.getStatus(connectorIdentifier);
		long lastSuccess = former == null ? 0 : former.getLastSuccess();
		statusIndex.setStatus(new ProjectConnectorStatus(connectorIdentifier, status, lastSuccess,
				System.currentTimeMillis(), message));
	}
}
