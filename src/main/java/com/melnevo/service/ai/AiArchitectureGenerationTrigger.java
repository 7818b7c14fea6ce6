package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.ERateLimitHandling;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.ai.architecture.AiArchitectureModelingEngine;
import com.melnevo.index.ai.architecture.ArchitectureGenerationException;
import com.melnevo.index.ai.architecture.ArchitectureGenerationJobRun;
import com.melnevo.index.ai.architecture.ArchitectureGenerationJobsIndex;
import com.melnevo.index.ai.architecture.ArchitectureGenerationProgress;
import com.melnevo.index.ai.architecture.ArchitectureGenerationProgressIndex;
import com.melnevo.index.ai.tool.CancellationCheckingChatModel;
import com.melnevo.index.ai.tool.DependencyLookupTool;
import com.melnevo.index.ai.tool.IAiProgressListener;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;

import dev.langchain4j.model.chat.ChatModel;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs an AI architecture generation (or refinement) job on the maintenance queue. The trigger runs the generation,
 * removes the progress of the job, and stores the resulting architecture XML and summary in the job.
 */
public class AiArchitectureGenerationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of progress messages kept while a generation is running. */
	@VisibleForTesting
	static final int MAX_PROGRESS_MESSAGES = 200;

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Progress is removed even when the job is skipped or fails, so no stale progress outlives an
	 * execution.
	 */
	@Override
	public void execute() throws Exception {
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);
		InternalProjectId projectId = parameter.projectId();
		String jobId = parameter.jobId();

		ArchitectureGenerationJobsIndex jobsIndex = openJobsIndex(projectId);
		ArchitectureGenerationJobRun job = jobsIndex.getJob(jobId);
		// Fails the execution when the job entry is missing, instead of silently doing nothing.
		if (job == null) {
			throw new IllegalArgumentException(
					"Architecture generation job with ID '%s' not found!".formatted(jobId));
		}
		try {
			runJob(projectId, jobsIndex, job);
		} finally {
			removeProgress(projectId, jobId);
		}
	}

	private void runJob(InternalProjectId projectId, ArchitectureGenerationJobsIndex jobsIndex,
						ArchitectureGenerationJobRun job) throws StorageException, ExecutionCanceledException {
		// The job must be set to RUNNING before work starts, so a later execution can recognise an
		// interrupted run.
		if (!claimScheduledJob(jobsIndex, job)) {
			// The job must not be run by this execution
			return;
		}
		try {
			ArchitectureGenerationJobRun.GenerationRequest request = job.getRequest();

			ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(request.commit());
			BasicTokenElementIndex tokenElementIndex =
					storageSystem.openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
			DependencyLookupTool dependencyLookupTool = DependencyLookupTool.forCommit(storageSystem, request.commit());

			// The decorator checks for cancellation before each model call, so a cancel stops the
			// generation between LLM requests.
			AiArchitectureModelingEngine engine = createEngine(buildChatModelParameters(projectId, job),
					// Stop the LLM calls as soon as the job is canceled
					model -> new CancellationCheckingChatModel(model, () -> verifyJobNotCanceled(jobsIndex, job.getId()))
			);
			IAiProgressListener progressListener =
					new ProgressIndexReporter(openProgressIndex(projectId), job.getId());

			AiArchitectureModelingEngine.GeneratedArchitecture generated;
			// A refinement needs the current XML, assessment and instructions; a missing value
			// fails fast with a NullPointerException, which the RuntimeException branch below
			// records as an unexpected failure.
			if (request.isRefinement()) {
				generated = engine.refine(tokenElementIndex, dependencyLookupTool, request.architectureName(),
						Objects.requireNonNull(request.currentArchitectureXml()),
						Objects.requireNonNull(request.currentArchitectureAssessment()),
						Objects.requireNonNull(request.instructions()), progressListener);
			} else {
				generated = engine.generate(tokenElementIndex, dependencyLookupTool, request.architectureName(),
						request.includeDependencyPolicies(), request.userHints(), progressListener);
			}
			jobsIndex.setJob(job.withResult(generated.architectureXml(), generated.summary(), generated.modelName()));
		} catch (OidcStepUpAuthenticationRequiredException e) {
			// Persist a user-facing message instead of rethrowing the exception.
			jobsIndex.setJob(job.withFailure(
					ArchitectureGenerationJobRun.EFailureReason.STEP_UP_REQUIRED,
					"The AI provider requires interactive re-authentication."
			));
		} catch (ArchitectureGenerationException e) {
			// A cancellation wrapped in the generation exception must become CANCELED, not ERROR,
			// so this check runs before the failure is stored.
			abortIfCanceled(jobsIndex, job, e);
			jobsIndex.setJob(job.withFailure(ArchitectureGenerationJobRun.EFailureReason.ERROR,
					StringUtils.emptyIfNull(e.getMessage())));
		} catch (StorageException | RuntimeException e) {
			abortIfCanceled(jobsIndex, job, e);
			jobsIndex.setJob(job.withFailure(ArchitectureGenerationJobRun.EFailureReason.ERROR,
					"The architecture generation failed unexpectedly. Details are available in the worker log."));
			throw e;
		}
	}

	/**
	 * Moves the job from {@code SCHEDULED} to {@code RUNNING}. Returns {@code false} if the job must not be run because
	 * it was canceled or is not scheduled. A job that is still in the {@code RUNNING} state belongs to an interrupted
	 * execution and can't be continued - it is set to {@code FAILED}.
	 */
	private static boolean claimScheduledJob(ArchitectureGenerationJobsIndex jobsIndex,
											 ArchitectureGenerationJobRun job) throws StorageException {
		// A canceled job is never run and its state is left unchanged.
		if (job.getStatus() == AsyncServiceJobRun.EJobStatus.CANCELED) {
			return false;
		}
		if (job.getStatus() != AsyncServiceJobRun.EJobStatus.SCHEDULED) {
			// Only RUNNING is overwritten; any other non-scheduled state, such as a finished job,
			// is left as it is.
			if (job.getStatus() == AsyncServiceJobRun.EJobStatus.RUNNING) {
				jobsIndex.setJob(job.withFailure(ArchitectureGenerationJobRun.EFailureReason.ERROR,
						"The architecture generation was interrupted before completion."));
				LOGGER.warn("Interrupted architecture generation job {} set to FAILED.", job.getId());
			}
			return false;
		}
		jobsIndex.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.RUNNING));
		return true;
	}

	private ChatModelParameters buildChatModelParameters(InternalProjectId projectId,
														 ArchitectureGenerationJobRun job) throws StorageException {
		ChatModelParameters.Builder chatModelParametersBuilder = ChatModelParameters
				.builder(EAiTask.ARCHITECTURE_MODELING)
				.setProject(indexLayer.resolveToPrimaryPublicProjectId(projectId))
				// The generation is asynchronous - rate limits can simply be waited out
				.setRateLimitHandling(ERateLimitHandling.WAIT_AND_RETRY);
		// The job may outlive its user account, so the lookup can return null.
		User user = indexLayer.openGlobalIndex(UserIndex.class).getUser(job.getUsername());
		if (user == null) {
			// The user no longer exists - fall back to the plain user name
			chatModelParametersBuilder.setUser(job.getUsername(), List.of());
		} else {
			chatModelParametersBuilder.setUser(user);
		}
		chatModelParametersBuilder.setUserIpAddress(job.getUserContext().userIp());
		return chatModelParametersBuilder.build();
	}

	/**
	 * Creates the {@link AiArchitectureModelingEngine} used for the generation. Can be overridden by tests to inject
	 * a test {@link ChatModel}.
	 */
	@VisibleForTesting
	protected AiArchitectureModelingEngine createEngine(ChatModelParameters chatModelParameters,
														UnaryOperator<ChatModel> chatModelDecorator) {
		return new AiArchitectureModelingEngine(aiModelProvider, chatModelParameters, chatModelDecorator);
	}

	/**
	 * Aborts the generation if the job is canceled - either through the trigger itself or through the job state in the
	 * jobs index.
	 */
	private void verifyJobNotCanceled(ArchitectureGenerationJobsIndex jobsIndex, String jobId) {
		// Trigger-level cancellation is checked first, which needs no index access.
		if (isCanceled()) {
			throw new GenerationCanceledException();
		}
		try {
			ArchitectureGenerationJobRun currentJobRun = jobsIndex.getJob(jobId);
			// A deleted job counts as canceled.
			if (currentJobRun == null || currentJobRun.getStatus() == AsyncServiceJobRun.EJobStatus.CANCELED) {
				throw new GenerationCanceledException();
			}
		} catch (StorageException e) {
			// An unexpected storage exception here shouldn't abort the generation
			LOGGER.warn("Could not check the cancellation status of architecture generation job {}. "
					+ "Continuing the generation.", jobId, e);
		}
	}

	/**
	 * If the failure was caused by a cancellation, the job is set to the state {@code CANCELED} and the cancellation
	 * surfaces as an {@link ExecutionCanceledException}.
	 */
	private static void abortIfCanceled(ArchitectureGenerationJobsIndex jobsIndex, ArchitectureGenerationJobRun job,
										Exception failure) throws StorageException, ExecutionCanceledException {
		// The whole causal chain is searched, because the model wrapper or engine may wrap the
		// cancellation exception.
		boolean isCanceledJob = Throwables.getCausalChain(failure).stream()
				.anyMatch(GenerationCanceledException.class::isInstance);
		if (!isCanceledJob) {
			return;
		}
		// Stored before throwing, so the job does not stay RUNNING after the abort.
		jobsIndex.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.CANCELED));
		throw new ExecutionCanceledException(failure);
	}

	private void removeProgress(InternalProjectId projectId, String jobId) {
		try {
			openProgressIndex(projectId).removeProgress(jobId);
		} catch (StorageException e) {
			LOGGER.warn("Couldn't remove the progress of architecture generation job {}.", jobId, e);
		}
	}

	private ArchitectureGenerationJobsIndex openJobsIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(ArchitectureGenerationJobsIndex.class, null);
	}

	private ArchitectureGenerationProgressIndex openProgressIndex(InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(ArchitectureGenerationProgressIndex.class, null);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Several generations may run in parallel on the maintenance queue.
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}

	@Override
	public Set<String> getWriteStores() {
		// Must list every store this trigger writes: the jobs store and the progress store.
		return ImmutableSet.of(
				"ai-architecture-generation-jobs",
				"ai-architecture-generation-progress"
		);
	}

	/**
	 * The parameters of this trigger.
	 */
	public record JobParameter(@JsonProperty InternalProjectId projectId, @JsonProperty String jobId) {
	}

	/**
	 * Thrown to abort a canceled generation.
	 */
	private static class GenerationCanceledException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Reports the progress of an agentic generation to the {@link ArchitectureGenerationProgressIndex}, so users can
	 * follow what the AI is doing while they wait.
	 */
	private static final class ProgressIndexReporter implements IAiProgressListener {

		private final ArchitectureGenerationProgressIndex progressIndex;
		private final String jobId;
		/**
		 * Holds at most MAX_PROGRESS_MESSAGES entries; the oldest is dropped first. Guarded by the
		 * synchronized report method.
		 */
		private final List<String> messages = new ArrayList<>();

		private ProgressIndexReporter(ArchitectureGenerationProgressIndex progressIndex, String jobId) {
			this.progressIndex = progressIndex;
			this.jobId = jobId;
		}

		/**
		 * Synchronized because progress may be reported from several threads, and the list is not
		 * thread-safe.
		 */
		@Override
		public synchronized void report(String message) {
			if (messages.size() >= MAX_PROGRESS_MESSAGES) {
				messages.removeFirst();
			}
			messages.add(message);
			try {
				// The whole retained message list is written each time, replacing the previous
				// progress. A storage failure is only logged, so progress reporting never aborts
				// the generation.
				progressIndex.setProgress(jobId, new ArchitectureGenerationProgress(messages));
			} catch (StorageException e) {
				LOGGER.warn("Couldn't report the progress of architecture generation job {}.", jobId, e);
			}
		}
	}
}
