package com.melnevo.index.merge_request;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Holds test gap information for changed methods and their merge request reference.
 *
 * @param testGapStates       Test gap state counts
 * @param untestedMethods     List of untested methods
 * @param allChangedMethods   All changed methods with metadata
 * @param mergeRequestIdentifier Merge request reference
 */
public record MergeRequestTestGapInfo(
		CounterSet<ETestGapState> testGapStates,
		List<AssessedTgaData.AssessedMethodData> untestedMethods,
		List<MergeRequestChangedMethod> allChangedMethods,
		MergeRequestIdentifier mergeRequestIdentifier
) {
}
