/*
 * Defines filter choices for issue lists based on test gap data; each carries a display name that
 * is serialized as JSON and exported to TypeScript.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.TgaSummary;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EIssueTgaFilterOption {
	ALL_ISSUES("All issues"),
	ONLY_WITH_CHANGES("Only issues with changes"),
	ONLY_WITH_TEST_GAPS("Only issues with Test Gaps");

	@JsonProperty
	private final String readableName;

	EIssueTgaFilterOption(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}

	/**
	 * ALL_ISSUES never filters; ONLY_WITH_CHANGES drops issues with zero total states, and
	 * ONLY_WITH_TEST_GAPS drops those with a test gap ratio of exactly zero.
	 */
	public boolean isFilteredOut(TgaSummary tgaSummary) {
		boolean isIssueWithoutChanges = tgaSummary.getTotalStates() == 0;
		boolean isIssueWithoutTestGaps = tgaSummary.getTestGapRatio() == 0;
		return ONLY_WITH_CHANGES == this && isIssueWithoutChanges
				|| ONLY_WITH_TEST_GAPS == this && isIssueWithoutTestGaps;
	}
}
