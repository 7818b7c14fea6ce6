/*
 * Pairs each specification item with its issue-level and spec-item-level user resolutions by list
 * position. The factory checks that the three lists have equal length, then builds one record per
 * non-null item in input order.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public record UserResolvedSpecItem(
		@JsonProperty SpecItem issue,
		@JsonProperty IssueUserResolution issueUserResolution,
		@JsonProperty SpecItemUserResolution specItemUserResolution
) {

	public static List<UserResolvedSpecItem> of(List<? extends SpecItem> specItems,
												List<IssueUserResolution> issueUserResolutions,
												List<SpecItemUserResolution> specItemUserResolutions) {
		// Entries are paired by index, so differing lengths fail here before anything is built.
		CCSMAssert.isTrue(
				(specItems.size() == issueUserResolutions.size()
						&& issueUserResolutions.size() == specItemUserResolutions.size()),
				"list of issues and associated resolutions need to be of the same size"
		);

		List<UserResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		for (int i = 0; i < specItems.size(); i++) {
			SpecItem specItem = specItems.get(i);
			// A null item is skipped along with both resolutions at its index, so the result can
			// be shorter than the inputs.
			if (specItem != null) {
				resolvedSpecItems.add(
						new UserResolvedSpecItem(specItems.get(i), issueUserResolutions.get(i), specItemUserResolutions.get(i))
				);
			}
		}
		return resolvedSpecItems;
	}
}
