package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * One step in the processing of an external analysis upload: its status, whether it succeeded, when it happened and
 * the messages it produced.
 */
public final class ExternalAnalysisProcessingStepInfo {

	@JsonProperty
	private final EExternalAnalysisProcessingStatus status;

	@JsonProperty
	private final boolean successful;

	@JsonProperty
	private final long timestamp;

	@JsonProperty
	private final List<String> messages = new ArrayList<>();

	/** Creates a step with the given status that happens now. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean successful) {
		this(status, successful, DateTimeUtils.millisNow());
	}

	/** Creates a step with the given status at the given time. */
	@JsonCreator
	public ExternalAnalysisProcessingStepInfo(@JsonProperty("status") EExternalAnalysisProcessingStatus status,
			@JsonProperty("successful") boolean successful, @JsonProperty("timestamp") long timestamp) {
		this.status = status;
		this.successful = successful;
		this.timestamp = timestamp;
	}

	/** Returns the status reached by this step. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether the step succeeded. */
	public boolean isSuccessful() {
		return successful;
	}

	/** Returns the time of the step (ms since the epoch). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the messages of the step. */
	public List<String> getMessages() {
		return messages;
	}

	/** Adds a message to the step. */
	public void addMessage(String message) {
		messages.add(message);
	}

	/** Adds messages to the step. */
	public void addMessages(Collection<String> messages) {
		this.messages.addAll(messages);
	}

	/** Returns a copy of this step (with its messages) that happens now. */
	public ExternalAnalysisProcessingStepInfo copyWithUpdatedTimestamp() {
		ExternalAnalysisProcessingStepInfo copy = new ExternalAnalysisProcessingStepInfo(status, successful);
		copy.addMessages(messages);
		return copy;
	}

	/** Returns whether this step belongs to a migration between storage backends. */
	public boolean isStorageMigrationStep() {
		return status.isMigrationStep();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ExternalAnalysisProcessingStepInfo that && status == that.status
				&& successful == that.successful && timestamp == that.timestamp && messages.equals(that.messages);
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, successful, timestamp, messages);
	}

	@Override
	public String toString() {
		return status + (successful ? "" : " (failed)") + " at " + timestamp + ": " + messages;
	}
}
