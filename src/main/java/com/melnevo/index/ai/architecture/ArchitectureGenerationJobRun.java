/*
 * Holds one persisted AI architecture generation run as an immutable value: the request that
 * started it, plus either the generated XML, summary and model name, or a failure reason and
 * message. A fresh run starts with every result and failure field null. Each with* method builds a
 * new instance through the JSON creator constructor, copying every field and changing only the
 * named ones. withResult marks the run DONE, and withFailure marks it FAILED.
 */
package com.melnevo.index.ai.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A single, persistent AI architecture generation run that keeps its request and results.
 */
@IndexValueClass
public class ArchitectureGenerationJobRun extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored together with the failure message by withFailure; a run that has not failed has no
	 * reason set.
	 */
	@IndexValueClass
	public enum EFailureReason {
		STEP_UP_REQUIRED, ERROR
	}

	/** Everything the generation run needs to know about its request. */
	@IndexValueClass
	public record GenerationRequest(
			@JsonProperty CommitDescriptor commit,
			@JsonProperty String architectureName,
			@JsonProperty boolean includeDependencyPolicies,
			@JsonProperty @Nullable String userHints,
			@JsonProperty @Nullable String currentArchitectureXml,
			@JsonProperty @Nullable String currentArchitectureAssessment,
			@JsonProperty @Nullable String instructions) implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Leaves the three refinement fields null, so isRefinement returns false for the resulting
		 * request.
		 */
		public static GenerationRequest recovery(CommitDescriptor commit, String architectureName,
				boolean includeDependencyPolicies, @Nullable String userHints) {
			return new GenerationRequest(commit, architectureName, includeDependencyPolicies, userHints, null, null,
					null);
		}

		/**
		 * Dependency policies are fixed to false and user hints to null, because refinement works
		 * from the given XML. If currentArchitectureXml is null, the request still reports itself
		 * as a recovery.
		 */
		public static GenerationRequest refinement(CommitDescriptor commit, String architectureName,
				String currentArchitectureXml, String currentArchitectureAssessment, String instructions) {
			return new GenerationRequest(commit, architectureName, false, null, currentArchitectureXml,
					currentArchitectureAssessment, instructions);
		}

		/** Whether this request refines an existing architecture instead of recovering it from scratch. */
		public boolean isRefinement() {
			// Only currentArchitectureXml decides this; the assessment and instructions are not
			// consulted.
			return currentArchitectureXml != null;
		}
	}

	/**
	 * Passed unchanged into every copy made by the with* methods.
	 */
	@JsonProperty
	private final GenerationRequest request;

	/** The generated architecture definition, set when the generation succeeded. */
	@JsonProperty
	private final @Nullable String generatedArchitectureXml;

	/** The agent's prose summary of the decomposition, set when the generation succeeded. */
	@JsonProperty
	private final @Nullable String summary;

	/** The model that performed the generation, set when the generation succeeded. */
	@JsonProperty
	private final @Nullable String modelName;

	/**
	 * Null unless withFailure set it; read through getFailureReason as an Optional.
	 */
	@JsonProperty
	private final @Nullable EFailureReason failureReason;

	@JsonProperty
	private final @Nullable String failureMessage;

	/**
	 * Creates a fresh run with no id argument and all result and failure fields null; id, progress
	 * stack and status come from the base constructor.
	 */
	public ArchitectureGenerationJobRun(String username, String userIp, long startTimestamp, String jobDescription,
			GenerationRequest request) {
		super(new UserContext(username, userIp), startTimestamp, jobDescription);
		this.request = request;
		this.generatedArchitectureXml = null;
		this.summary = null;
		this.modelName = null;
		this.failureReason = null;
		this.failureMessage = null;
	}

	/**
	 * Used both for deserialization and by every with* method. A new field must therefore be added
	 * here and to each copy call, or it is lost on the next copy. The status parameter binds to
	 * the JSON property "status".
	 */
	@JsonCreator
	public ArchitectureGenerationJobRun(
			@JsonProperty String id,
			@JsonProperty String username,
			@JsonProperty String userIp,
			@JsonProperty long startTimestamp,
			@JsonProperty String jobDescription,
			@JsonProperty @Nullable List<ProcessProgress> progressStack,
			@JsonProperty(value = "status") EJobStatus jobStatus,
			@JsonProperty GenerationRequest request,
			@JsonProperty @Nullable String generatedArchitectureXml,
			@JsonProperty @Nullable String summary,
			@JsonProperty @Nullable String modelName,
			@JsonProperty @Nullable EFailureReason failureReason,
			@JsonProperty @Nullable String failureMessage) {
		super(id, new UserContext(username, userIp), startTimestamp, jobDescription, progressStack, jobStatus);
		this.request = request;
		this.generatedArchitectureXml = generatedArchitectureXml;
		this.summary = summary;
		this.modelName = modelName;
		this.failureReason = failureReason;
		this.failureMessage = failureMessage;
	}

	public GenerationRequest getRequest() {
		return request;
	}

	public @Nullable String getGeneratedArchitectureXml() {
		return generatedArchitectureXml;
	}

	public @Nullable String getSummary() {
		return summary;
	}

	public @Nullable String getModelName() {
		return modelName;
	}

	/**
	 * Empty for runs that are still going or that succeeded.
	 */
	public @NonNull Optional<EFailureReason> getFailureReason() {
		return Optional.ofNullable(failureReason);
	}

	public @NonNull Optional<String> getFailureMessage() {
		return Optional.ofNullable(failureMessage);
	}

	/**
	 * This copy and the three that follow keep the result and failure fields as they are, so
	 * updating progress or status never erases an outcome.
	 */
	@Override
	public ArchitectureGenerationJobRun withDescription(String description) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), description, getProgressStack(), getStatus(), request, generatedArchitectureXml,
				summary, modelName, failureReason, failureMessage);
	}

	@Override
	public ArchitectureGenerationJobRun withProgressStack(List<ProcessProgress> progressStack) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), progressStack, getStatus(), request, generatedArchitectureXml,
				summary, modelName, failureReason, failureMessage);
	}

	@Override
	public ArchitectureGenerationJobRun withJobStatus(EJobStatus jobStatus) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), getProgressStack(), jobStatus, request, generatedArchitectureXml,
				summary, modelName, failureReason, failureMessage);
	}

	@Override
	public ArchitectureGenerationJobRun withStartTimestamp(long startTimestamp) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				startTimestamp, getDescription(), getProgressStack(), getStatus(), request, generatedArchitectureXml,
				summary, modelName, failureReason, failureMessage);
	}

	/**
	 * Sets DONE and nulls both failure fields, so a run that failed earlier loses its failure
	 * details here.
	 */
	public ArchitectureGenerationJobRun withResult(String generatedArchitectureXml, String summary, String modelName) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), getProgressStack(), EJobStatus.DONE, request,
				generatedArchitectureXml, summary, modelName, null, null);
	}

	/**
	 * Sets FAILED but keeps any XML, summary and model name already stored, so a failed run can
	 * still carry earlier result fields.
	 */
	public ArchitectureGenerationJobRun withFailure(EFailureReason failureReason, String failureMessage) {
		return new ArchitectureGenerationJobRun(getId(), getUserContext().username(), getUserContext().userIp(),
				getStartTimestamp(), getDescription(), getProgressStack(), EJobStatus.FAILED, request,
				generatedArchitectureXml, summary, modelName, failureReason, failureMessage);
	}
}
