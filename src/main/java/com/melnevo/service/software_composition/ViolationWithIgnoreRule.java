package com.melnevo.service.software_composition;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.ViolationWithProperties;

/** A composition violation with the first exclusion rule matching it ({@code null} if none matches). */
public record ViolationWithIgnoreRule(@JsonProperty("violation") ViolationWithProperties violation,
		@JsonProperty("ignoreRule") @Nullable IgnoreViolationRule ignoreRule) {
}
