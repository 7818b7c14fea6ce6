/*
 * Turns the findings that the merge request adds into a list with one bullet line per finding, or
 * a fixed sentence when it adds none. Each line holds the finding's location, its type id in
 * brackets and its message.
 */
package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.merge_request.MergeRequestDeltaIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Provides the added Melnevo findings of the merge request.
 */
public class AddedFindingsProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		MergeRequestDeltaIndex.MergeRequestDelta delta = context.getMergeRequestDelta();
		// A null churn list raises an error instead of returning the "none added" text, so missing
		// analysis data is never reported as a result with no findings.
		if (delta.findingChurnList() == null) {
			throw new ReviewContentException("Finding analysis data is not available for this merge request.");
		}
		List<TrackedFinding> findings = delta.findingChurnList().getAddedFindings();
		if (findings.isEmpty()) {
			return "No Melnevo findings were added in this merge request.";
		}
		return findings.stream().map(AddedFindingsProvider::formatFinding).collect(Collectors.joining("\n"));
	}

	private static String formatFinding(TrackedFinding finding) {
		String location = finding.getLocation().toLocationString();
		String message = finding.getMessage();
		return "- " + location + " [" + finding.getTypeId() + "]: " + message;
	}
}
