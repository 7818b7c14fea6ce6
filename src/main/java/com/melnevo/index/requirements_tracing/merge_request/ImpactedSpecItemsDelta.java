package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulates all impacted specification items in form of a list of {@link SpecItemReferenceDiff} and a list of
 * {@link ArchitectureComponentSpecItemDelta}.
 */
@IndexValueClass
public class ImpactedSpecItemsDelta implements Serializable {

	/**
	 * {@link Serializable} interface
	 */
	private static final long serialVersionUID = 1L;

	// the list of changed spec item references
	@JsonProperty
	private List<SpecItemReferenceDiff> specItemReferenceDiffs = Collections.emptyList();

	/**
	 * Defaults to an empty list so that size() also works when the JSON omits this property.
	 */
	@JsonProperty
	private List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems = Collections.emptyList();

	/**
	 * JSON de-serialization constructor.
	 */
	@JsonCreator
	public ImpactedSpecItemsDelta() {
		// JSON de-serialization constructor
	}

	/**
	 * Both lists are stored as given; passing null replaces the empty defaults and makes size()
	 * throw.
	 */
	public ImpactedSpecItemsDelta(List<SpecItemReferenceDiff> specItemReferenceDiffs,
								  List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems) {
		this.specItemReferenceDiffs = specItemReferenceDiffs;
		this.architectureComponentImpactedItems = architectureComponentImpactedItems;
	}

	/**
	 * Returns all spec item references changed between the source and the merge-base commit.
	 *
	 * @return a list of references to spec items.
	 */
	public List<SpecItemReferenceDiff> getSpecItemReferenceDiffs() {
		return specItemReferenceDiffs;
	}


	/**
	 * Returns the number of unique changed specification items plus the number of matched specification item types
	 * of all impacted architecture components.
	 *
	 * @return the size of this delta.
	 */
	public int size() {
		// Counts distinct spec item ids, so several diffs for one item count once: diffs for A, A,
		// B give 2.
		int deltaSize = (int) specItemReferenceDiffs.stream().map(SpecItemReferenceDiff::getSpecItemId).distinct()
				.count();

		// Adds the number of matched type infos per component, not the matched item count: two
		// components with 1 and 3 type infos add 4.
		deltaSize += architectureComponentImpactedItems.stream()
				.mapToInt(architectureComponentImpactedItem -> architectureComponentImpactedItem.getMatchedSpecItemTypeInfos().size()).sum();

		return deltaSize;
	}
}
