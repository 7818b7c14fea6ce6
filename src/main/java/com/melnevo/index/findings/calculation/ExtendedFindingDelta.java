/*
 * Holds the findings delta between two revisions: added findings, findings in changed code and
 * removed findings, with one summary per list plus an overall summary. Jackson writes and reads it
 * through the property-name constants shared by the fields and the JsonCreator constructor. The
 * constructor copies each collection into its own list, the getters and counts read those lists,
 * and toFindingDelta turns them into plain tracked findings.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Delta between two revisions containing information about added, deleted and changed findings and metadata. The
 * metadata contains information about the remaining findings that are neither added nor removed.
 */
public class ExtendedFindingDelta {
	/**
	 * Each name is used both on a field and on the matching creator parameter, so changing one
	 * side alone breaks reading back what was written.
	 */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String ADDED_FINDINGS_SUMMARY_PROPERTY = "addedFindingsSummary";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String FINDINGS_IN_CHANGED_CODE_SUMMARY_PROPERTY = "findingsInChangedCodeSummary";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String REMOVED_FINDINGS_SUMMARY_PROPERTY = "removedFindingsSummary";
	private static final String FINDING_SUMMARY_PROPERTY = "findingSummary";

	/** The added findings. */
	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final List<ExtendedTrackedFinding> addedFindings;

	@JsonProperty(ADDED_FINDINGS_SUMMARY_PROPERTY)
	private final FindingsSummaryInfo addedFindingsSummary;

	/** Findings located in code that changed between the two revisions. */
	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final List<ExtendedTrackedFinding> findingsInChangedCode;

	@JsonProperty(FINDINGS_IN_CHANGED_CODE_SUMMARY_PROPERTY)
	private final FindingsSummaryInfo findingsInChangedCodeSummary;

	/** The removed findings. */
	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final List<ExtendedTrackedFinding> removedFindings;

	@JsonProperty(REMOVED_FINDINGS_SUMMARY_PROPERTY)
	private final FindingsSummaryInfo removedFindingsSummary;

	@JsonProperty(FINDING_SUMMARY_PROPERTY)
	private final FindingsSummaryInfo findingSummary;

	/**
	 * Returns a new instance with the given added, changed, and removed findings and their summaries.
	 */
	public static ExtendedFindingDelta create(Collection<ExtendedTrackedFinding> addedFindings,
			FindingsSummaryInfo addedFindingsSummary, Collection<ExtendedTrackedFinding> findingsInChangedCode,
			FindingsSummaryInfo findingsInChangedCodeSummary, Collection<ExtendedTrackedFinding> removedFindings,
			FindingsSummaryInfo removedFindingsSummary, FindingsSummaryInfo findingSummary) {
		// Delegates to the constructor with the arguments in the same order.
		return new ExtendedFindingDelta(addedFindings, addedFindingsSummary, findingsInChangedCode,
				findingsInChangedCodeSummary, removedFindings, removedFindingsSummary, findingSummary);
	}

	/**
	 * Creates a new instance.
	 */
	@JsonCreator
	public ExtendedFindingDelta(@JsonProperty(ADDED_FINDINGS_PROPERTY) Collection<ExtendedTrackedFinding> addedFindings,
			@JsonProperty(ADDED_FINDINGS_SUMMARY_PROPERTY) FindingsSummaryInfo addedFindingsSummary,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) Collection<ExtendedTrackedFinding> findingsInChangedCode,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_SUMMARY_PROPERTY) FindingsSummaryInfo findingsInChangedCodeSummary,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) Collection<ExtendedTrackedFinding> removedFindings,
			@JsonProperty(REMOVED_FINDINGS_SUMMARY_PROPERTY) FindingsSummaryInfo removedFindingsSummary,
			@JsonProperty(FINDING_SUMMARY_PROPERTY) FindingsSummaryInfo findingSummary) {
		// Copying fixes the contents at construction, so later changes to the caller's collections
		// do not show here; a null collection throws NullPointerException in the ArrayList
		// constructor.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.addedFindingsSummary = addedFindingsSummary;
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.findingsInChangedCodeSummary = findingsInChangedCodeSummary;
		this.removedFindings = new ArrayList<>(removedFindings);
		this.removedFindingsSummary = removedFindingsSummary;
		this.findingSummary = findingSummary;
	}

	/**
	 * Returns the stored list itself, so changes through it alter this delta and the counts below.
	 */
	public List<ExtendedTrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	public FindingsSummaryInfo getAddedFindingsSummary() {
		return addedFindingsSummary;
	}

	public List<ExtendedTrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	public FindingsSummaryInfo getFindingsInChangedCodeSummary() {
		return findingsInChangedCodeSummary;
	}

	public List<ExtendedTrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	public FindingsSummaryInfo getRemovedFindingsSummary() {
		return removedFindingsSummary;
	}

	/**
	 * Marked nullable because the constructor stores whatever summary it receives without a check.
	 */
	public @Nullable FindingsSummaryInfo getFindingSummary() {
		return findingSummary;
	}

	/**
	 * Returns the number of added findings.
	 */
	public int getNumberOfAddedFindings() {
		// Size of the copied list, which matches the collection given to the constructor unless
		// the list was changed through its getter.
		return addedFindings.size();
	}

	/**
	 * Returns the number of findings within changed code fragments.
	 */
	public int getNumberOfFindingsInChangedCode() {
		return findingsInChangedCode.size();
	}

	/**
	 * Returns the number of removed findings.
	 */
	public int getNumberOfRemovedFindings() {
		return removedFindings.size();
	}

	/**
	 * Converts this to a {@link FindingDelta} of plain tracked findings.
	 */
	public FindingDelta toFindingDelta() {
		// Builds a TrackedFinding from each entry of the three lists through a TrackedFinding
		// constructor, keeping order; none of the four summaries are passed on.
		return FindingDelta.create(CollectionUtils.map(addedFindings, TrackedFinding::new),
				CollectionUtils.map(findingsInChangedCode, TrackedFinding::new),
				CollectionUtils.map(removedFindings, TrackedFinding::new));
	}
}
