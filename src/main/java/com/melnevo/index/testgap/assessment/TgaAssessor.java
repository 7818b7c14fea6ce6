package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.List;

/**
 * Assesses methods relative to a baseline: a method changed after the baseline is tested if it was tested at or after
 * its last change, otherwise an untested addition (if it was created after the baseline) or change. Methods not
 * changed after the baseline are unchanged. Execution-only assessments only ask whether a method was executed after
 * the baseline, churn assessments ignore tests.
 */
public class TgaAssessor {

	private final ETgaAssessmentType assessmentType;

	private final long baselineTimestamp;

	/** Constructor. */
	public TgaAssessor(ETgaAssessmentType assessmentType, long baselineTimestamp) {
		this.assessmentType = assessmentType;
		this.baselineTimestamp = baselineTimestamp;
	}

	/** Assesses all methods of the data. */
	public AssessedTgaData assess(UnassessedTestGapData data) {
		List<AssessedTgaData.AssessedMethodData> result = new ArrayList<>();
		for (UnassessedMethodData method : data.getMethods()) {
			result.add(new AssessedTgaData.AssessedMethodData(method.location(), method.methodName(),
					method.lineBasedRegion(), method.lastChangeTimestamp(), method.lastTestTimestamp(),
					assessState(method), method.lastChangedInIssueId()));
		}
		return new AssessedTgaData(result);
	}

	/** Returns the state of the method. */
	public ETestGapState assessState(UnassessedMethodData method) {
		if (assessmentType == ETgaAssessmentType.EXECUTION_ONLY) {
			if (method.lastTestTimestamp() > baselineTimestamp) {
				return ETestGapState.EXECUTED;
			}
			return ETestGapState.NOT_EXECUTED;
		}
		if (method.lastChangeTimestamp() <= baselineTimestamp) {
			return ETestGapState.UNCHANGED;
		}
		if (assessmentType == ETgaAssessmentType.TEST_GAP
				&& method.lastTestTimestamp() >= method.lastChangeTimestamp()) {
			return ETestGapState.TESTED_CHURN;
		}
		if (method.creationTimestamp() > baselineTimestamp) {
			return ETestGapState.UNTESTED_ADDITION;
		}
		return ETestGapState.UNTESTED_CHANGE;
	}
}
