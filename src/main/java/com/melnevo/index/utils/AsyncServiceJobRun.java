package com.melnevo.index.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * A unified representation of tracked asynchronous job
 */
@ExportToTypeScript
@IndexValueClass
public abstract class AsyncServiceJobRun implements Serializable {

	/** Possible states of asynchronous jobs. */
	@ExportToTypeScript
	@IndexValueClass
	public enum EJobStatus {
		/**
		 * A new job always starts in SETUP; the other states are reached only through
		 * withJobStatus in subclasses.
		 */
		SETUP, SCHEDULED, RUNNING, DONE, FAILED, CANCELED
	}

	/** The process progress data containing current step, max steps and job description. */
	@IndexValueClass
	public record ProcessProgress(@JsonProperty("process") @NonNull String processDescription, @JsonProperty int step,
								  @JsonProperty int maxSteps) implements Serializable {
	}

	/**
	 * Instances are stored in the index through Java serialization, so changing fields requires
	 * care with this version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The randomly generated unique id of the job
	 */
	@JsonProperty
	private String id;

	/** The time when the job run started. */
	@JsonProperty
	private long startTimestamp;

	/** The process progress stack (one entry per nesting level). */
	@JsonProperty
	private List<ProcessProgress> progressStack;

	/** User-facing description of the job. */
	@JsonProperty
	private String jobDescription;

	/** The context of the user that scheduled the job. */
	@JsonProperty
	private UserContext userContext;

	/** The current status of the job. */
	@JsonProperty
	private EJobStatus status;

	/** The context of the user that scheduled the job. */
	@IndexValueClass
	public record UserContext(@JsonProperty String username, @JsonProperty String userIp) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	protected AsyncServiceJobRun(String id, UserContext userContext, long startTimestamp, String jobDescription,
								 List<ProcessProgress> progressStack, EJobStatus status) {
		this.id = id;
		this.userContext = userContext;
		this.startTimestamp = startTimestamp;
		this.jobDescription = jobDescription;
		// A null progress stack is replaced by an empty list so readers never see null.
		this.progressStack = Optional.ofNullable(progressStack).orElse(List.of());
		this.status = status;
	}

	protected AsyncServiceJobRun(UserContext userContext, long startTimestamp, String jobDescription) {
		// Each new job gets a random UUID as id and an empty progress stack.
		this(UUID.randomUUID().toString(), userContext, startTimestamp, jobDescription, Collections.emptyList(),
				EJobStatus.SETUP);
	}

	public String getId() {
		return id;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public List<ProcessProgress> getProgressStack() {
		return progressStack;
	}

	public String getDescription() {
		return jobDescription;
	}

	public String getUsername() {
		// Fails with a NullPointerException if the job was created without a user context.
		return userContext.username();
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public EJobStatus getStatus() {
		return status;
	}

	/**
	 * These return modified copies in subclasses; callers must store the result via the jobs index
	 * for changes to persist.
	 */
	public abstract AsyncServiceJobRun withDescription(String description);

	public abstract AsyncServiceJobRun withProgressStack(List<ProcessProgress> progressStack);

	public abstract AsyncServiceJobRun withJobStatus(EJobStatus jobStatus);

	public abstract AsyncServiceJobRun withStartTimestamp(long startTimestamp);
}
