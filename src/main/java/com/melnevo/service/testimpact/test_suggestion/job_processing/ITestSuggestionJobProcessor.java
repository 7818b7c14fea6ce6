package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Computes the result of one kind of test suggestion job. The processor stores the detailed result itself (in the
 * index belonging to the kind of job) and returns a short summary that is attached to the job run.
 *
 * @param <O>
 *            the options the job was set up with.
 * @param <S>
 *            the summary of the job's result.
 */
public interface ITestSuggestionJobProcessor<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary> {

	/**
	 * Processes the given job with the given options and returns the summary of the result.
	 *
	 * @throws InterruptedException
	 *             if the job was canceled while it was processed.
	 * @throws AiModelResolutionException
	 *             if the job needs an AI model that could not be resolved.
	 */
	S process(TestSuggestionJobRun<?> job, O jobOptions)
			throws StorageException, AiModelResolutionException, InterruptedException;
}
