package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;

/**
 * A changed method and why it is at risk.
 */
public record MethodAtRisk(@JsonProperty MethodLocation location,
						   @JsonProperty List<RiskOrigin> origins) {
	public MethodAtRisk {
		// Copies origins into an unmodifiable list, so later changes by the caller do not show; a
		// null list or element throws.
		origins = List.copyOf(origins);
	}
}
