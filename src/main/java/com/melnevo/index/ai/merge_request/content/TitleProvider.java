package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.merge_request.MergeRequest;

/**
 * Provides the merge request title for the AI review prompt.
 */
public class TitleProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		MergeRequest mergeRequest = context.getMergeRequest();
		// The title is wrapped in double quotes without escaping, so quotes inside the title are
		// passed through unchanged.
		return "\"" + mergeRequest.getTitle() + "\"";
	}
}
