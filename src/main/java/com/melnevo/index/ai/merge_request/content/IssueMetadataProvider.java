/*
 * Renders the status, assignee, author and URL of the most frequently linked issue as "- Label:
 * value" lines. It returns an empty string when no issue is linked.
 */
package com.melnevo.index.ai.merge_request.content;

import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.List;

/** Provides non-empty meta data attributes of the most frequently linked Melnevo issue of the merge request. */
public class IssueMetadataProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		return context.getMostFrequentlyLinkedIssue().map(IssueMetadataProvider::format).orElse("");
	}

	private static String format(MelnevoIssue issue) {
		List<String> lines = new ArrayList<>();
		addLine(lines, "Status", issue.getStatus());
		addLine(lines, "Assignee", issue.getAssignee());
		addLine(lines, "Author", issue.getAuthor());
		addLine(lines, "URL", issue.getUrl());
		// If every value is blank, no lines are added and the join yields an empty string.
		return String.join("\n", lines);
	}

	private static void addLine(List<String> lines, String label, String value) {
		// A whitespace-only value is skipped, so an issue with only a status of "open" gives just
		// "- Status: open".
		if (!value.isBlank()) {
			lines.add("- " + label + ": " + value);
		}
	}
}
