/*
 * Holds a short worker log entry for a potentially critical event, built by Jackson from named
 * JSON properties, and adds a scheduling reason to the superclass fields. The reason is added
 * after the superclass filter criteria and after the superclass fields in the formatted text.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Short worker log entry for events that are considered potential critical.
 */
@ExportToTypeScript
public class CriticalEventShortWorkerLog extends ShortWorkerLog {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the scheduling reason property. */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** The circumstances under which the worker has been rescheduled */
	@JsonProperty(CriticalEventShortWorkerLog.SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/** Constructor. */
	@JsonCreator
	public CriticalEventShortWorkerLog(

			@JsonProperty("workerId") String workerId,

			@JsonProperty("projectName") String projectName,

			@JsonProperty("triggerName") String triggerName,

			@JsonProperty("timestamp") long startTime,

			@JsonProperty("finishTime") long finishTime,

			@JsonProperty("analyzedCommit") CommitDescriptor analyzedCommit,

			@JsonProperty(CriticalEventShortWorkerLog.SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason) {
		// Fixed false and zero values fill the superclass parameters that this entry's JSON does
		// not carry.
		super(workerId, projectName, triggerName, startTime, finishTime, false,
				0, 0, 0, analyzedCommit, 0, false);
		this.schedulingReason = schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// The reason comes after every superclass criterion and is added even when it is null.
		return Stream.concat(super.getFilterCriteria(), Stream.of(schedulingReason));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// StringBuilder writes a null reason as the text "null", followed by the separating space.
		builder.append(schedulingReason).append(" ");
	}

	/** Returns the scheduling reason. */
	public String getSchedulingReason() {
		return schedulingReason;
	}
}
