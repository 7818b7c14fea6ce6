/*
 * Produces the test gap section of the review prompt. It refuses to run until the merge request's
 * build pipeline is complete, then calculates test gaps between the context's merge base and
 * source head commit. Untested methods are listed as plain text, with untested changed methods
 * before untested added methods and each shown as path and method name.
 */
package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides test gap information including uncovered code
 * changes.
 */
public class TestGapsProvider extends ReviewContentProviderBase {

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		// Checked before any test gap calculation, so an incomplete build stops the provider with
		// an explanatory exception instead of producing partial results.
		if (!context.getMergeRequest().buildPipelineInfo.isBuildComplete()) {
			throw new ReviewContentException("Test gap analysis cannot be performed while the build pipeline is incomplete. "
					+ "Please wait for all relevant build jobs to complete.");
		}
		MergeRequestTestGapInfo testGapInfo = loadTestGapInfo(context);
		List<AssessedTgaData.AssessedMethodData> assessedMethods = testGapInfo.untestedMethods();

		// An empty list yields a fixed sentence instead of an empty section.
		if (assessedMethods.isEmpty()) {
			return "No test gaps were detected in this merge request.";
		}
		return formatUntestedMethods(assessedMethods);
	}

	/**
	 * For example, one UNTESTED_CHANGE method m in a/B.java and one UNTESTED_ADDITION method n in
	 * c/D.java give the lines "Untested changed methods:", "- a/B.java: m", a blank line,
	 * "Untested added methods:", "- c/D.java: n". Methods in any other state are not listed, and
	 * if no method has either state the result is an empty string.
	 */
	private static String formatUntestedMethods(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		List<AssessedTgaData.AssessedMethodData> changedMethods = assessedMethods.stream()
				.filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_CHANGE)
				.toList();
		List<AssessedTgaData.AssessedMethodData> addedMethods = assessedMethods.stream()
				.filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_ADDITION)
				.toList();

		StringBuilder result = new StringBuilder();
		if (!changedMethods.isEmpty()) {
			result.append("Untested changed methods:\n");
			changedMethods.forEach(m -> result
					.append("- ").append(formatMethod(m)).append("\n"));
		}

		if (!addedMethods.isEmpty()) {
			// The blank separator line is added only when the changed section was written before
			// it.
			if (!result.isEmpty()) {
				result.append("\n");
			}
			result.append("Untested added methods:\n");
			addedMethods.forEach(m -> result.append("- ").append(formatMethod(m)).append("\n"));
		}

		// Removes the newline left after the last list entry.
		return result.toString().stripTrailing();
	}

	private static MergeRequestTestGapInfo loadTestGapInfo(ReviewDataContext context) throws ReviewContentException {
		try {
			// Both context getters throw ReviewContentException themselves, which passes through
			// unchanged. Only the calculation's storage and branch point failures are wrapped
			// below.
			CommitDescriptor sourceCommit = context.getSourceHeadCommit();
			MergeBaseInfo mergeBase = context.getMergeBase();
			return TgaRequestUtils.calculateTestGapsForMergeRequest(
					sourceCommit,
					context.getMergeRequestIdentifier(),
					mergeBase,
					context.getIndexLayer(),
					context.getProjectId()
			);
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load test gap information", e);
		} catch (BranchPointNotFoundException e) {
			throw new ReviewContentException("Could not calculate test gaps for merge request "
					+ context.getMergeRequestIdentifier() + " due to missing branch point", e);
		}
	}

	private static String formatMethod(AssessedTgaData.AssessedMethodData method) {
		String path = method.getLocation().getUniformPath().toString();
		String methodName = method.getMethodName();
		return path + ": " + methodName;
	}
}
