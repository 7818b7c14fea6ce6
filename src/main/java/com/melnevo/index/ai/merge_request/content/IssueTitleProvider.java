/*
 * Wraps the subject of the most frequently linked issue in double quotes, or returns a placeholder
 * when no issue is linked.
 */
package com.melnevo.index.ai.merge_request.content;

import com.melnevo.wia.MelnevoIssue;

import java.util.Optional;

public class IssueTitleProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		Optional<MelnevoIssue> issue = context.getMostFrequentlyLinkedIssue();
		return issue.map(melnevoIssue -> "\"" + melnevoIssue.getSubject() + "\"")
				.orElse("<No linked ticket available>");
	}
}
