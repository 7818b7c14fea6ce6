package com.melnevo.index.ai.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.index.ai.ILlmEngine;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Engine responsible for creating LLM prompts for merge request reviews and querying the LLM to perform them.
 */
@NullMarked
public class AiMergeRequestReviewEngine {

	private final ILlmEngine llmEngine;

	private final ProjectStorageSystem projectStorageSystem;

	public AiMergeRequestReviewEngine(ILlmEngine llmEngine, ProjectStorageSystem projectStorageSystem) {
		this.llmEngine = llmEngine;
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Generates an LLM prompt based on the diff of the merge request and queries said LLM.
	 */
	public String reviewMergeRequest(MergeRequestIdentifier mergeRequestIdentifier, String promptText)
			throws MergeRequestReviewException, StorageException {
		LlmPrompt prompt = createPrompt(mergeRequestIdentifier, promptText);

		return queryLlm(prompt);
	}

	/**
	 * Creates the prompt by adding the diff to the given review prompt text.
	 */
	private LlmPrompt createPrompt(MergeRequestIdentifier mergeRequestIdentifier, String promptText)
			throws StorageException, MergeRequestReviewException {
		// The diff creator is built per call because it only wraps the storage system given at
		// construction.
		String mergeRequestDiff = new MergeRequestDiffCreator(projectStorageSystem)
				.createMergeRequestDiff(mergeRequestIdentifier);

		// An empty diff means no analyzed file changed, so there is nothing to send to the model
		// and the request fails early instead of spending an LLM call.
		if (StringUtils.isEmpty(mergeRequestDiff)) {
			throw new MergeRequestReviewException(
					"A review cannot be performed because no files analyzed by Melnevo have been changed in this merge request.");
		}

		return new LlmPrompt(promptText, mergeRequestDiff);
	}

	/**
	 * Queries the LLM.
	 */
	private String queryLlm(LlmPrompt prompt) throws MergeRequestReviewException {
		try {
			// The second argument is passed as null; the prompt alone determines the query.
			return llmEngine.answerPrompt(prompt, null);
		} catch (ServiceCallException exception) {
			// Service failures are rewrapped so callers handle a single review exception type; the
			// original message is kept in the text and the cause is chained.
			throw new MergeRequestReviewException("Failed to call AI model: " + exception.getMessage(), exception);
		}
	}

}
