package com.melnevo.index.portfolio.precalc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Snapshot describing the calculation lifecycle of a single overview's precalculation.
 *
 * @param lastCalculatedAt Timestamp of the last successful precalculation, or {@code null} if none is recorded for this overview.
 * @param lastFailureMessage The error message from the last failed precalculation attempt, or {@code null} if none is recorded.
 */
public record PortfolioOverviewCalculationStatus(@JsonProperty ECalculationStatus status,
												 @JsonProperty @Nullable Instant lastCalculatedAt,
												 @JsonProperty @Nullable String lastFailureMessage)
		implements Serializable {
	/**
	 * Serialized via Java serialization; a change to the components needs a new version id.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
