package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A detailed log entry for worker executions.
 */
@ExportToTypeScript
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the processor state property. */
	private static final String PROCESSOR_STATE_PROPERTY_NAME = "processorState";

	/** Name of the delta added or changed keys property. */
	private static final String INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME = "inputDeltaAddedChangedKeys";

	/** Name of the delta deleted keys property. */
	private static final String INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME = "inputDeltaDeletedKeys";

	/** Name of the scheduling reason property. */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** The state of the processor. */
	@JsonProperty(DetailedWorkerLog.PROCESSOR_STATE_PROPERTY_NAME)
	private final ETriggerExecutionResult processorState;

	/**
	 * The added or changed keys of the input deltas represented as strings.
	 */
	@JsonProperty(DetailedWorkerLog.INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/** The deleted keys of the input deltas represented as strings. */
	@JsonProperty(DetailedWorkerLog.INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	/** The circumstances under which the worker has been rescheduled. */
	@JsonProperty(DetailedWorkerLog.SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/** The full constructor. */
	@JsonCreator
	public DetailedWorkerLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME) ETriggerExecutionResult processorState,
			@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME) List<String> inputDeltaAddedChangedKeys,
			@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME) List<String> inputDeltaDeletedKeys,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason) {

		// Both key lists must be non-null. A JSON document missing either property fails in
		// addAll.
		super(timestamp, loggingEvents);
		this.processorState = processorState;
		this.inputDeltaAddedChangedKeys.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
	}

	/** The full constructor taking the deltas directly. */
	public DetailedWorkerLog(long timestamp, Collection<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResult processorState, List<KeyDelta> inputDeltas, String schedulingReason) {
		super(timestamp, loggingEvents);
		this.processorState = processorState;

		// A null delta list is accepted and leaves both key lists empty.
		if (inputDeltas != null) {
			for (KeyDelta delta : inputDeltas) {
				// Keys from all deltas are concatenated in delta order, and duplicates across
				// deltas are kept.
				this.inputDeltaAddedChangedKeys.addAll(delta.getAddedOrChangedKeysAsStrings());
				this.inputDeltaDeletedKeys.addAll(delta.getDeletedKeysAsStrings());
			}
		}

		this.schedulingReason = schedulingReason;
	}

	/** Returns the processor state. */
	public ETriggerExecutionResult getProcessorState() {
		return processorState;
	}

	/** Returns the scheduling reason. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// processorState must be non-null, or matching throws. The key lists are not part of the
		// filter criteria.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(processorState.name(), schedulingReason));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		// Renders only the logging events, like the base class. Processor state, scheduling reason
		// and key lists are not part of the formatted entry.
		for (LoggingEventTransport event : getLoggingEvents()) {
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}
	}
}
