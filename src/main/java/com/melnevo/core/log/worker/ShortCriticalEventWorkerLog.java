package com.melnevo.core.log.worker;

import org.solmerio.engine.index.shared.ShortWorkerLog;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A logged critical event regarding worker.
 */
@IndexValueClass
public class ShortCriticalEventWorkerLog extends ShortWorkerLog {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Property name for field. */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** Property name for field. */
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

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

	/** Constructor. */
	public ShortCriticalEventWorkerLog(String workerId, InternalProjectId projectId, String triggerName,
			LogEntryIdentifier identifier, long finishTime, CommitDescriptor analyzedCommit,
			String schedulingReason, @Nullable UUID rollbackId) {
		// Critical events carry no warnings or errors, so the count is zero and the remaining
		// flags and number are fixed defaults.
		super(workerId, projectId.toString(), triggerName, identifier.timestamp(), finishTime, false, 0, 0, 0,
				analyzedCommit, 0, false);
		// Timestamps in the reason are rewritten as dates once, so filtering and output see the
		// formatted text.
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	/** Returns relevant string values for substring filtering */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(schedulingReason, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	/** Append given field to the string builder */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append(schedulingReason).append(" (").append(rollbackId).append(") ");
	}

}
