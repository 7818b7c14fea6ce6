package com.melnevo.index.merge_request;

import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NullMarked;

/**
 * Wrapper around {@link FindingDelta} that contains all findings related info that is relevant to
 * merge requests.
 * <p>
 * Data is split into 'relevant findings' and 'excluded findings', plus the lists of tolerated,
 * false positive and pending findings.
 */
@NullMarked
public class FindingDeltaWithExclusions {

    private final FindingDelta relevantFindings;
    private final FindingDelta excludedFindings;
    private final List<TrackedFinding> toleratedFindings;
    private final List<TrackedFinding> falsePositiveFindings;
    private final List<TrackedFinding> pendingFindings;

    public FindingDeltaWithExclusions(FindingDelta relevantFindings, FindingDelta excludedFindings,
            List<TrackedFinding> toleratedFindings, List<TrackedFinding> falseFositives,
            List<TrackedFinding> pendingFindings) {
        // The deltas are kept as given, while the three lists below are snapshotted.
        this.relevantFindings = relevantFindings;
        this.excludedFindings = excludedFindings;
        // List.copyOf rejects a null list or null elements with a NullPointerException. Later
        // changes to the caller's list do not show up here.
        this.toleratedFindings = List.copyOf(toleratedFindings);
        this.falsePositiveFindings = List.copyOf(falseFositives);
        this.pendingFindings = List.copyOf(pendingFindings);

    }

    /**
     * Generates an FindingDeltaWithExclusions object from the {@link FindingChurnList}.
     * <p>
     * "Relevant findings" will contain all findings of the {@link FindingChurnList} and there will
     * be no "excluded findings". Tolerated, false positive and pending findings stay empty.
     */
    public static FindingDeltaWithExclusions fromFindingChurnList(FindingChurnList findingChurnList) {

        // Every churn-list finding counts as relevant. The excluded part is an empty delta rather
        // than null, so the excluded getters return empty lists.
        return new FindingDeltaWithExclusions(FindingDelta.create(findingChurnList.getAddedFindings(),
                findingChurnList.getFindingsInChangedCode(),
                findingChurnList.getRemovedFindings()),
                // FindingDeltas without any findings
                FindingDelta.create(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
                // tolerated, false positive and pending findings are set to empty
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /** See {@code FindingDelta#getAddedFindings()}. */
    public UnmodifiableList<TrackedFinding> getRelevantAddedFindings() {
        return CollectionUtils.asUnmodifiable(relevantFindings.getAddedFindings());
    }

    /** See {@code FindingDelta#getFindingsInChangedCode()}. */
    public UnmodifiableList<TrackedFinding> getRelevantFindingsInChangedCode() {
        return CollectionUtils.asUnmodifiable(relevantFindings.getFindingsInChangedCode());
    }

    /** See {@code FindingDelta#getRemovedFindings()}. */
    public UnmodifiableList<TrackedFinding> getRelevantRemovedFindings() {
        return CollectionUtils.asUnmodifiable(relevantFindings.getRemovedFindings());
    }

    /** Returns the list of tolerated findings. */
    public UnmodifiableList<TrackedFinding> getToleratedFindings() {
        return CollectionUtils.asUnmodifiable(toleratedFindings);
    }

    /** Returns the list of false positive findings. */
    public UnmodifiableList<TrackedFinding> getFalsePositiveFindings() {
        return CollectionUtils.asUnmodifiable(falsePositiveFindings);
    }

    /** Returns the list of pending findings. */
    public UnmodifiableList<TrackedFinding> getPendingFindings() {
        return CollectionUtils.asUnmodifiable(pendingFindings);
    }

    /** See {@code FindingDelta#getAddedFindings()}. */
    public UnmodifiableList<TrackedFinding> getExcludedAddedFindings() {
        return CollectionUtils.asUnmodifiable(excludedFindings.getAddedFindings());
    }

    /** See {@code FindingDelta#getFindingsInChangedCode()}. */
    public UnmodifiableList<TrackedFinding> getExcludedFindingsInChangedCode() {
        return CollectionUtils.asUnmodifiable(excludedFindings.getFindingsInChangedCode());
    }

    /** See {@code FindingDelta#getRemovedFindings()}. */
    public UnmodifiableList<TrackedFinding> getExcludedRemovedFindings() {
        return CollectionUtils.asUnmodifiable(excludedFindings.getRemovedFindings());
    }

    /** Returns a summary of the relevant finding counts for this merge request. */
    public MergeRequestFindingCount countFindings() {
        // Arguments are positional, so this order must match MergeRequestFindingCount's
        // declaration. Swapping two counts would compile and silently mix them up.
        return new MergeRequestFindingCount(
                /*
                 * Only the relevant findings are counted; excluded findings are not part of
                 * them.
                 */
                relevantFindings.getNumberOfAddedFindings(),
                relevantFindings.getNumberOfFindingsInChangedCode(),
                relevantFindings.getNumberOfRemovedFindings(),
                toleratedFindings.size(),
                falsePositiveFindings.size(),
                pendingFindings.size()
        );
    }
}
