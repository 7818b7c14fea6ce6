package com.melnevo.core.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Removes findings that lie in content excluded by text filters (gap deletions, e.g. generated code marked for
 * exclusion). If the whole text is excluded, all findings of the file are removed.
 */
public final class FindingsDeletionFilterUtils {

	private FindingsDeletionFilterUtils() {
		// static only
	}

	/** Returns the findings that do not lie in excluded content of the text of the given length. */
	public static List<IndexFinding> filterFindings(List<IndexFinding> findings, List<Deletion> deletions,
			int textLength) {
		List<Deletion> gaps = new ArrayList<>();
		for (Deletion deletion : deletions) {
			if (deletion.isGap()) {
				gaps.add(deletion);
			}
		}
		if (gaps.isEmpty()) {
			return findings;
		}
		if (textLength > 0 && coversWholeText(gaps, textLength)) {
			return new ArrayList<>();
		}
		List<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation region) || !isExcluded(region, gaps)) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Whether the region lies completely in one gap. */
	private static boolean isExcluded(TextRegionLocation region, List<Deletion> gaps) {
		if (region.getRawStartOffset() < 0) {
			return false;
		}
		for (Deletion gap : gaps) {
			if (gap.getStartOffset() <= region.getRawStartOffset() && region.getRawEndOffset() < gap.getEndOffset()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the gaps together cover the text. */
	private static boolean coversWholeText(List<Deletion> gaps, int textLength) {
		List<Deletion> sorted = new ArrayList<>(gaps);
		sorted.sort(null);
		int covered = 0;
		for (Deletion gap : sorted) {
			if (gap.getStartOffset() > covered) {
				return false;
			}
			covered = Math.max(covered, gap.getEndOffset());
		}
		return covered >= textLength;
	}
}
