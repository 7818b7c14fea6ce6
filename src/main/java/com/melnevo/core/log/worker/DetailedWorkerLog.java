package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import org.solmerio.engine.index.core.ETriggerExecutionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A logged worker action log event with detailed information.
 */
@IndexValueClass
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Property name for field. */
	private static final String PROCESSOR_STATE_PROPERTY_NAME = "processorState";

	/** Property name for field. */
	private static final String INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME = "inputDeltaAddedChangedKeys";

	/** Property name for field. */
	private static final String INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME = "inputDeltaDeletedKeys";

	/** Property name for field. */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** Property name for field. */
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/**
	 * The result of executing the processor chain.
	 */
	@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME)
	private final ETriggerExecutionResult processorState;

	/**
	 * The keys added or changed in the input deltas.
	 */
	@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/**
	 * The keys deleted in the input deltas.
	 */
	@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	/**
	 * The reason for scheduling this trigger.
	 */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/**
	 * The id of revisionScheduler that corresponds to the time when this successful
	 * request rolled back after an error on analysis happened.
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** The identifier of the log entry (the same as of its short log). */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** Constructor for JSON deserialization */
	@JsonCreator
	public DetailedWorkerLog(@JsonProperty("id") LogEntryIdentifier id,
			@JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME) ETriggerExecutionResult processorState,
			@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME) List<String> inputDeltaAddedChangedKeys,
			@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME) List<String> inputDeltaDeletedKeys,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason,
			@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		super(id.timestamp(), loggingEvents);
		this.id = id;
		this.processorState = processorState;
		// Lists are copied into the final fields instead of kept, so later changes to the caller's
		// lists do not reach this log; a null list throws here.
		this.inputDeltaAddedChangedKeys.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Constructor. */
	public DetailedWorkerLog(LogEntryIdentifier id, Collection<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResult processorState, List<IIndexDelta> inputDeltas, String schedulingReason,
			UUID rollbackId) {
		super(id.timestamp(), loggingEvents);
		this.id = id;
		this.processorState = processorState;
		// A null delta list leaves both key lists empty rather than failing.
		if (inputDeltas != null) {
			for (IIndexDelta delta : inputDeltas) {
				// Each delta is turned into a string-keyed view so its keys can be stored and
				// serialized as plain strings.
				IndexDelta<String> logDelta = delta.asLogDelta();
				// Keys from all deltas are concatenated in delta order, and duplicates across
				// deltas are kept.
				inputDeltaAddedChangedKeys.addAll(logDelta.getAddedOrChangedKeys());
				inputDeltaDeletedKeys.addAll(logDelta.getDeletedKeys());
			}
		}
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the reason for scheduling this trigger. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** Returns relevant string values for substring filtering */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(processorState.name(), schedulingReason));
	}

	/** Returns the identifier of the log entry. */
	public LogEntryIdentifier getId() {
		return id;
	}
}
