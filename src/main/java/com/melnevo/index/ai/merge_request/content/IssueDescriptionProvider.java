/*
 * Supplies the description of the most frequently linked issue, or a placeholder when no issue is
 * linked or its description is blank.
 */
package com.melnevo.index.ai.merge_request.content;

import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.Nullable;

public class IssueDescriptionProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		return context.getMostFrequentlyLinkedIssue().map(IssueDescriptionProvider::extractDescription)
				.orElse("<No issue description provided>");
	}

	private static @Nullable String extractDescription(MelnevoIssue issue) {
		String description = issue.getDescription();
		if (description.isBlank()) {
			// Returning null empties the Optional, so the placeholder applies here too.
			return null;
		}
		return description;
	}
}
