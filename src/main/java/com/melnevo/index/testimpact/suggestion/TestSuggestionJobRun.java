package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Job info for a test suggestion job. In addition to the shared job run info, the job produces a
 * {@link #resultSummary} to provide some short feedback about the computation outcome.
 */
@IndexValueClass
public class TestSuggestionJobRun<S extends ITestSuggestionJobResultSummary> extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/** Stores the result summary of the job. */
	@JsonProperty
	private @Nullable S resultSummary;

	/** Generic constructor for JSONification only. */
	@JsonCreator
	public TestSuggestionJobRun(@JsonProperty String id, @JsonProperty String username, @JsonProperty String userIp,
			@JsonProperty long startTimestamp, @JsonProperty String jobDescription,
			@JsonProperty @Nullable List<ProcessProgress> progressStack, 
			@JsonProperty("status") EJobStatus jobStatus, @JsonProperty @Nullable S resultSummary) {
		// Username and IP are folded back into a UserContext, because JSON stores them as flat
		// fields.
		super(id, new UserContext(username, userIp), startTimestamp, jobDescription, progressStack, jobStatus);
		this.resultSummary = resultSummary;
	}

	/** Returns the result summary of the job, if present. */
	public @NonNull Optional<S> getResultSummary() {
		// The summary is null until the job produces one, for example in the initial constructor,
		// so callers get an Optional.
		return Optional.ofNullable(resultSummary);
	}

	/**
	 * Constructor for an initial test suggestion job run.
	 */
	public TestSuggestionJobRun(String username, String userIp, long startTimestamp, String description) {
		// A fresh run carries no result summary yet; it is added later through withResultSummary.
		super(new UserContext(username, userIp), startTimestamp, description);
	}

	/** Returns a copy of this with an updated description. */
	@Override
	public TestSuggestionJobRun<S> withDescription(String description) {
		// Every with-method copies all fields, resultSummary included. A field added to this class
		// must be passed along here and in the sibling copies, or it is lost on each update.
		return new TestSuggestionJobRun<>(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), description, getProgressStack(), getStatus(), resultSummary);
	}

	/** Returns a copy of this with an updated job status. */
	@Override
	public TestSuggestionJobRun<S> withJobStatus(EJobStatus jobStatus) {
		return new TestSuggestionJobRun<>(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), getProgressStack(), jobStatus, resultSummary);
	}

	/** Returns a copy of this with an updated start-timestamp. */
	@Override
	public TestSuggestionJobRun<S> withStartTimestamp(long startTimestamp) {
		return new TestSuggestionJobRun<>(getId(), getUserContext().username(), getUserContext().userIp(),
				startTimestamp, getDescription(), getProgressStack(), getStatus(), resultSummary);
	}

	/** Returns a copy of this with an updated progress-stack. */
	@Override
	public TestSuggestionJobRun<S> withProgressStack(List<ProcessProgress> progressStack) {
		return new TestSuggestionJobRun<>(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), progressStack, getStatus(), resultSummary);
	}

	/** Returns a copy of this with an updated result summary. */
	public TestSuggestionJobRun<ITestSuggestionJobResultSummary> withResultSummary(ITestSuggestionJobResultSummary resultSummary) {
		return new TestSuggestionJobRun<>(getId(), getUserContext().username(),
				getUserContext().userIp(), getStartTimestamp(), getDescription(), getProgressStack(), getStatus(),
				resultSummary);
	}

}
