/*
 * Base state for a backup run shown in the frontend: a status that starts as IN_PROGRESS, a
 * current status message, a start date taken at construction, and a log of message events. Setters
 * that change the message also append it to the log. setStatusAndMessage logs at ERROR level for
 * FAILURE and at INFO level otherwise, while setStatus changes only the status. Subclasses report
 * whether the run concerns a single project.
 */
package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base model class for backup statuses to display progress in the frontend.
 */
@IndexValueClass
public abstract class BackupStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	@JsonProperty
	private String statusMessage;

	/**
	 * A copy-on-write list lets log entries be appended while the frontend reads or serializes the
	 * list, without a ConcurrentModificationException.
	 */
	@JsonProperty
	private final List<LoggingEventTransport> logs = new CopyOnWriteArrayList<>();

	@JsonProperty
	private final Date startDate;

	protected BackupStatusBase(String statusMessage) {
		this.statusMessage = statusMessage;
		this.startDate = Date.from(DateTimeUtils.now());
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		// The message is logged before the field changes, so the log keeps every message ever set
		// while statusMessage holds only the latest one.
		info(statusMessage);
		this.statusMessage = statusMessage;
	}

	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		if (status == EBackupStatus.FAILURE) {
			error(statusMessage);
		} else {
			info(statusMessage);
		}
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public EBackupStatus getStatus() {
		return status;
	}

	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/** Logs the given message as info. */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Logs the given message as an error. */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	private void addLoggingEvent(String message, ELogLevel logLevel) {
		logs.add(LoggingEventTransport.of(message, logLevel));
	}

	/** If this is a single project backup, this provides the project id. */
	public abstract Optional<PublicProjectId> getSingleProjectId();
}
