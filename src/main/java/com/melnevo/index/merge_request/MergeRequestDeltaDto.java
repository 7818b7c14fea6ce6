/*
 * Turns a stored merge request delta into a JSON-ready record through from. Only the finding churn
 * list is converted; the merge base, finding counts, spec item delta, test gap states and critical
 * change info pass through unchanged.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * Corresponds to {@link MergeRequestDeltaIndex.MergeRequestDelta}. Not used for storage, just to make sure we
 * serialize the churn list in the format expected by the frontend.
 */
public record MergeRequestDeltaDto(
		@JsonProperty
		@Nullable MergeBaseInfo mergeBase,
		@JsonProperty
		MergeRequestFindingChurnListDto findingChurnList,
		@JsonProperty
		MergeRequestFindingCount findingCounts,
		@JsonProperty
		@Nullable ImpactedSpecItemsDelta impactedSpecItemsDelta,
		@JsonProperty
		@Nullable CounterSet<ETestGapState> testGapStates,
		@JsonProperty
		@Nullable MergeRequestCriticalChangeInfo criticalChangeInfo
) implements Serializable {

	private static final long serialVersionUID = 1L;

	public static MergeRequestDeltaDto from(MergeRequestDeltaIndex.MergeRequestDelta delta) {
		// The arguments follow this record's order, which differs from the delta's, where finding
		// counts come last.
		return new MergeRequestDeltaDto(
				delta.mergeBase(),
				MergeRequestFindingChurnListDto.of(delta.findingChurnList(), false),
				delta.findingCounts(),
				delta.impactedSpecItemsDelta(),
				delta.testGapStates(),
				delta.criticalChangeInfo()
		);
	}
}
