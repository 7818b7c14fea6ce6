/*
 * Bundles a spec item with four resolution objects belonging to it. It also zips five parallel
 * lists, matched by position, into a list of such bundles.
 */
package com.melnevo.service.requirements_tracing.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Helper class to convey an issue along with its different types of resolutions
 */
public record ReferenceResolvedSpecItem(@JsonProperty SpecItem issue,
										@JsonProperty IssueUserResolution issueUserResolution,
										@JsonProperty SpecItemUserResolution specItemUserResolution,
										@JsonProperty ImportedLinksAndTypeResolution linksAndTypeResolution,
										@JsonProperty ReferenceResolution referenceResolution) {

	/**
	 * Zips the five lists by index, so element i of every list forms the i-th result. For example,
	 * three spec items with three entries in each resolution list give three records, and the
	 * second record holds every list's element at index 1. Empty lists give an empty result.
	 */
	public static List<ReferenceResolvedSpecItem> of(
			List<? extends SpecItem> specItems,
			List<IssueUserResolution> issueUserResolutions,
			List<SpecItemUserResolution> specItemUserResolutions,
			List<ImportedLinksAndTypeResolution> linksAndTypeResolutions,
			List<ReferenceResolution> referenceResolutions
	) {
		// The lists are matched only by position. A size mismatch would pair resolutions with the
		// wrong item or read past the end of a shorter list, so the sizes are checked before the
		// loop.
		CCSMAssert.isTrue(
				specItems.size() == issueUserResolutions.size()
				&& issueUserResolutions.size() == specItemUserResolutions.size()
				&& specItemUserResolutions.size() == linksAndTypeResolutions.size()
				&& linksAndTypeResolutions.size() == referenceResolutions.size(),
				"list of issues and associated resolutions need to be of the same size");
		List<ReferenceResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		for (int i = 0; i < specItems.size(); i++) {
			resolvedSpecItems.add(new ReferenceResolvedSpecItem(specItems.get(i), issueUserResolutions.get(i),
					specItemUserResolutions.get(i), linksAndTypeResolutions.get(i), referenceResolutions.get(i)));
		}
		return resolvedSpecItems;
	}
}
