/*
 * Holds a change's timestamp and the issues that made it.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Set;

public record RiskOrigin(@JsonProperty long changeTimestamp, @JsonProperty Set<MelnevoIssueId> changingIssues) {

	public RiskOrigin {
		// Set.copyOf makes an unmodifiable copy; a null set or null element throws.
		changingIssues = Set.copyOf(changingIssues);
	}

}
