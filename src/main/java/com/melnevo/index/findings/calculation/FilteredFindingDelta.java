/*
 * Holds the added, changed-code and removed filtered lists of a delta.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Value class for holding filtered finding deltas. */
public record FilteredFindingDelta(FilteredFindingsList addedFindings,
								   FilteredFindingsList findingsInChangedCode,
								   FilteredFindingsList removedFindings) {

	/** Converts to an unfiltered {@link FindingDelta}. */
	public FindingDelta toFindingDelta() {
		// Only each list's filteredFindings survive, copied into plain TrackedFindings. The lists
		// without category filter and the excluded counts are dropped.
		return FindingDelta.create(CollectionUtils.map(addedFindings().filteredFindings(), TrackedFinding::new),
				CollectionUtils.map(findingsInChangedCode().filteredFindings(), TrackedFinding::new),
				CollectionUtils.map(removedFindings().filteredFindings(), TrackedFinding::new));
	}
}
