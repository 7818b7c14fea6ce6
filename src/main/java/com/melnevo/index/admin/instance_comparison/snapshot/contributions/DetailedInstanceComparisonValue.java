package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A single element behind a compared value (a finding, a log entry, a user, ...), shown as an example of a
 * difference. Its id identifies the element on the instance that holds it (for structured ids as JSON), so that the
 * example can be opened there.
 */
@IndexValueClass
public final class DetailedInstanceComparisonValue implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final EInstanceComparisonType type;

	@JsonProperty
	private final String id;

	@JsonProperty
	private final String humanReadable;

	@JsonCreator
	public DetailedInstanceComparisonValue(@JsonProperty EInstanceComparisonType type, @JsonProperty String id,
			@JsonProperty String humanReadable) {
		this.type = type;
		this.id = id;
		this.humanReadable = humanReadable;
	}

	/** An example for a user. */
	public static DetailedInstanceComparisonValue ofUser(String userName) {
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.USER, userName, userName);
	}

	/** An example for a group. */
	public static DetailedInstanceComparisonValue ofGroup(String groupName) {
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.GROUP, groupName, groupName);
	}

	/** An example for an error logged by the given maintenance trigger at the given time. */
	public static DetailedInstanceComparisonValue ofMaintenanceLogError(String trigger, long timestamp) {
		return ofWorkerLog(EInstanceComparisonType.MAINTENANCE_LOG_ERROR, trigger, timestamp);
	}

	/** An example for an error logged by the given trigger of a project at the given time. */
	public static DetailedInstanceComparisonValue ofWorkerLogError(String trigger, long timestamp) {
		return ofWorkerLog(EInstanceComparisonType.WORKER_LOG_ERROR, trigger, timestamp);
	}

	private static DetailedInstanceComparisonValue ofWorkerLog(EInstanceComparisonType type, String trigger,
			long timestamp) {
		return new DetailedInstanceComparisonValue(type, JsonUtils.serializeToJSON(new WorkerLogId(timestamp)),
				trigger + " at " + DateTimeUtils.getUiFormattedDateStringWithSeconds(timestamp));
	}

	/** An example for a parse log error. */
	public static DetailedInstanceComparisonValue ofParserLogError(ParserLogId parserLogId) {
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.PARSE_LOG_ERROR,
				JsonUtils.serializeToJSON(parserLogId),
				parserLogId.getUniformPath() + ":" + parserLogId.getLineNumber() + " at " + parserLogId.getCommit());
	}

	/** An example for a finding, which is blacklisted with the given type (if any). */
	public static DetailedInstanceComparisonValue ofFinding(String findingId, String location,
			@Nullable EFindingBlacklistType blacklistType) {
		String humanReadable = location;
		if (blacklistType != null) {
			humanReadable += " (" + blacklistType.name().toLowerCase().replace('_', ' ') + ")";
		}
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.FINDING, findingId, humanReadable);
	}

	/** An example for the list of findings of a category (ending with the finding category and group). */
	public static DetailedInstanceComparisonValue ofFindingList(String category) {
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.FINDING_LIST, category, category);
	}

	/** An example for a method that was executed in tests. */
	public static DetailedInstanceComparisonValue ofMethodCoverage(MethodReference methodReference) {
		return new DetailedInstanceComparisonValue(EInstanceComparisonType.METHOD_COVERAGE,
				JsonUtils.serializeToJSON(methodReference), methodReference.getMethodLocation().toString());
	}

	/** The kind of element. */
	public EInstanceComparisonType getType() {
		return type;
	}

	/** The id of the element on its instance. */
	public String getId() {
		return id;
	}

	/** The element as shown to users. */
	public String getHumanReadable() {
		return humanReadable;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DetailedInstanceComparisonValue that && type == that.type && id.equals(that.id)
				&& humanReadable.equals(that.humanReadable);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id, humanReadable);
	}

	@Override
	public String toString() {
		return type + ": " + humanReadable;
	}

	/** The kinds of elements examples can be given for. */
	public enum EInstanceComparisonType {

		/** A single finding. */
		FINDING,

		/** The findings of one category. */
		FINDING_LIST,

		/** An error in the parse log. */
		PARSE_LOG_ERROR,

		/** An error logged by a maintenance trigger. */
		MAINTENANCE_LOG_ERROR,

		/** An error logged by a trigger of a project. */
		WORKER_LOG_ERROR,

		/** A method executed in tests. */
		METHOD_COVERAGE,

		/** A user. */
		USER,

		/** A group. */
		GROUP
	}

	/**
	 * The id of a parse log error.
	 *
	 * @param uniformPath the file the error was logged for
	 * @param lineNumber  the line of the error
	 * @param commit      the commit the error was logged at
	 */
	@IndexValueClass
	public record ParserLogId(@JsonProperty String uniformPath, @JsonProperty int lineNumber,
			@JsonProperty CommitDescriptor commit) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The file the error was logged for. */
		public String getUniformPath() {
			return uniformPath;
		}

		/** The line of the error. */
		public int getLineNumber() {
			return lineNumber;
		}

		/** The commit the error was logged at. */
		public CommitDescriptor getCommit() {
			return commit;
		}
	}

	/**
	 * The id of a worker log entry.
	 *
	 * @param timestamp the time of the entry
	 */
	@IndexValueClass
	public record WorkerLogId(@JsonProperty long timestamp) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The time of the entry. */
		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * A method at a commit.
	 *
	 * @param methodLocation the location of the method
	 * @param commit         the commit the method was seen at
	 */
	@IndexValueClass
	public record MethodReference(@JsonProperty MethodLocation methodLocation, @JsonProperty CommitDescriptor commit)
			implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The location of the method. */
		public MethodLocation getMethodLocation() {
			return methodLocation;
		}

		/** The commit the method was seen at. */
		public CommitDescriptor getCommit() {
			return commit;
		}
	}
}
