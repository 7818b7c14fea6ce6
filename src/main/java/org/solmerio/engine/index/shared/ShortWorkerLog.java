package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.melnevo.core.analysis.configuration.TriggerId;

/**
 * Contains the short summary data of a worker log.
 */
@ExportToTypeScript
public class ShortWorkerLog extends ShortLogEntryBase {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The string used to indicate that there was no commit listed in the filters (our
	 * filtering does not support null values).
	 */
	private static final String NO_COMMIT_FILTER_STRING = "none";

	/** The worker's ID */
	protected static final String WORKER_ID_PROPERTY_NAME = "workerId";

	/** Trigger which started the worker */
	protected static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";

	/** The finish time of the worker */
	protected static final String FINISH_TIME_PROPERTY_NAME = "finishTime";

	/** Whether the worker has failed */
	private static final String FAILED_PROCESSORS_PROPERTY_NAME = "hasFailed";

	/** The analyzed commit. May be null. */
	protected static final String ANALYZED_COMMIT_PROPERTY_NAME = "analyzedCommit";

	/** Size of the incremental delta */
	private static final String INPUT_DELTA_SIZE_PROPERTY_NAME = "inputDeltaSize";

	/** Whether this log has a corresponding detailed log */
	private static final String HAS_DETAILED_LOG_PROPERTY_NAME = "hasDetailedLog";

	/** Amount of info messages */
	private static final String INFO_COUNT_PROPERTY_NAME = "infoCount";

	/** Occurrences of worker runs of this type */
	protected static final String OCCURRENCES_PROPERTY_NAME = "occurrences";

	/** The worker's ID */
	@JsonProperty(WORKER_ID_PROPERTY_NAME)
	private final String workerId;

	/** Trigger which started the worker */
	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final String triggerName;

	/** The finish time of the worker */
	@JsonProperty(FINISH_TIME_PROPERTY_NAME)
	private final long finishTime;

	/** Whether the worker has failed */
	@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME)
	private final boolean hasFailed;

	/** The number of info messages */
	@JsonProperty(INFO_COUNT_PROPERTY_NAME)
	private final int infoCount;

	/** The analyzed commit. May be null. */
	@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME)
	@Nullable
	private final CommitDescriptor analyzedCommit;

	/** Size of the incremental delta */
	@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME)
	private final int inputDeltaSize;

	/** Indicates that there is a detailed log for this worker. */
	@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME)
	public final boolean hasDetailedLog;

	/**
	 * Occurrences of worker runs of this type. This has to be set explicitly afterwards
	 * for the occurrences to be set.
	 */
	@JsonProperty(OCCURRENCES_PROPERTY_NAME)
	@Nullable
	private ArrayList<Long> occurrences;

	/** Constructor that initializes all final fields. */
	@JsonCreator
	public ShortWorkerLog(@JsonProperty(WORKER_ID_PROPERTY_NAME) String workerId,
			@JsonProperty("projectName") String projectName,
			@JsonProperty(TRIGGER_NAME_PROPERTY_NAME) String triggerName,
			@JsonProperty(TIMESTAMP_PROPERTY_NAME) long startTime,
			@JsonProperty(FINISH_TIME_PROPERTY_NAME) long finishTime,
			@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME) boolean hasFailed,
			@JsonProperty("errorCount") int errorCount,
			@JsonProperty("warningCount") int warningCount,
			@JsonProperty(INFO_COUNT_PROPERTY_NAME) int infoCount,
			@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME) CommitDescriptor analyzedCommit,
			@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME) int inputDeltaSize,
			@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME) boolean hasDetailedLog) {
		// The start time is stored as the base class timestamp, so it is serialized under the base
		// "timestamp" property and read back through getStartTime().
		super(startTime, errorCount, warningCount, projectName);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.infoCount = infoCount;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
		this.hasDetailedLog = hasDetailedLog;
	}

	/** Returns the worker's ID */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the trigger name */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the id of the trigger, parsed from its name. */
	@JsonIgnore
	public TriggerId<?> getTriggerId() {
		return TriggerId.fromFullName(triggerName);
	}

	/** Returns the id of the project (its internal id, which is the project name of worker logs). */
	@JsonIgnore
	public IProjectId getProjectId() {
		return IProjectId.getInstance(getProjectName());
	}

	/** Returns the worker's start time */
	public long getStartTime() {
		return getTimestamp();
	}

	/** Returns the finish time. */
	public long getFinishTime() {
		return finishTime;
	}

	/** Returns whether the worker has failed */
	public boolean hasFailed() {
		return hasFailed;
	}

	/** Returns the analyzed commit. */
	public CommitDescriptor getAnalyzedCommit() {
		// May return null when no commit was analyzed.
		return analyzedCommit;
	}

	/** Returns the incremental delta size */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	/** Returns the worker occurrences */
	public ArrayList<Long> getOccurrences() {
		// Returns null until setOccurrences has been called. The returned list is the stored list
		// itself, so changes to it change this log.
		return occurrences;
	}

	/** Sets the worker occurrences */
	public void setOccurrences(List<Long> occurrences) {
		// The input is sorted and copied into a list owned by this log, so getOccurrences always
		// yields ascending values.
		this.occurrences = new ArrayList<>(CollectionUtils.sort(occurrences));
	}

	/** Returns a string representation of this log for debugging. */
	@Override
	public String toString() {
		return "ShortWorkerLog [workerId=" + workerId + ", projectName=" + getProjectName() + ", triggerName=" + triggerName
				+ ", finishTime=" + finishTime + ", analyzedCommit=" + analyzedCommit + "]";
	}

	/** Returns the elements that can be used to identify this log. */
	@Override
	protected Stream<String> getFilterCriteria() {
		// The filtering cannot handle null, so a missing commit is rendered as "none" and a
		// present one as "timestamp@branch". The last criterion is the run duration in
		// milliseconds, e.g. a start of 1000 and a finish of 4500 give "3500".
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(workerId, triggerName, Optional.ofNullable(getAnalyzedCommit())
						.map(commit -> commit.getTimestamp() + "@" + commit.getBranchName()).orElse(NO_COMMIT_FILTER_STRING),
						Long.toString(finishTime - getStartTime())));
	}

	/**
	 * Appends the fields of this log to a string representation used to search for log
	 * entries.
	 */
	@Override
	protected void appendFields(StringBuilder builder) {
		// The base fields come first, followed by trigger, worker ID and duration, in that order.
		super.appendFields(builder);
		builder.append(triggerName).append(" ");
		builder.append(workerId).append(" ");
		// The duration is finish minus start, e.g. a start of 1000 and a finish of 4500 append
		// "took 3500ms ".
		builder.append("took ").append(finishTime - getStartTime()).append("ms ");
	}
}
