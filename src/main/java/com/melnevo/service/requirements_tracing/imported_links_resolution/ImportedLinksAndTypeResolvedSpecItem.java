/*
 * Bundles one imported spec item with its issue user resolution, its spec item user resolution and
 * its imported link and type resolution, and builds such bundles from four parallel lists by
 * pairing their elements by index.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public record ImportedLinksAndTypeResolvedSpecItem(@JsonProperty SpecItem issue,
												   @JsonProperty IssueUserResolution issueUserResolution,
												   @JsonProperty SpecItemUserResolution specItemUserResolution,
												   @JsonProperty ImportedLinksAndTypeResolution linksAndTypeResolution) {
	@JsonCreator
	public ImportedLinksAndTypeResolvedSpecItem {
	}

	public static List<ImportedLinksAndTypeResolvedSpecItem> of(List<? extends SpecItem> specItems,
																List<IssueUserResolution> issueUserResolutions,
																List<SpecItemUserResolution> specItemUserResolutions,
																List<ImportedLinksAndTypeResolution> linksAndTypeResolutions) {
		// The sizes are checked before the loop so that every get(i) below stays in range; for
		// example, lists of sizes 3, 3, 3 and 2 fail this check.
		CCSMAssert.isTrue(
			specItems.size() == issueUserResolutions.size() &&
				issueUserResolutions.size() == specItemUserResolutions.size() &&
				specItemUserResolutions.size() == linksAndTypeResolutions.size(),
			"list of issues and associated resolutions need to be of the same size");

		List<ImportedLinksAndTypeResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		// Index i takes the i-th element of each list, so callers must keep the four lists in the
		// same order; empty lists give an empty result.
		for (int i = 0; i < specItems.size(); i++) {
			ImportedLinksAndTypeResolvedSpecItem resolvedSpecItem = new ImportedLinksAndTypeResolvedSpecItem(
				specItems.get(i), issueUserResolutions.get(i), specItemUserResolutions.get(i),
				linksAndTypeResolutions.get(i));
			resolvedSpecItems.add(resolvedSpecItem);
		}
		return resolvedSpecItems;
	}
}
