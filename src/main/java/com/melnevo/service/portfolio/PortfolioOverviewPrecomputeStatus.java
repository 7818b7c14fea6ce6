/*
 * Reports the portfolio overview precomputation state to clients as a serializable record with
 * Jackson-annotated components. The from factory copies status and failure message from a
 * PortfolioOverviewCalculationStatus and converts its Instant timestamp to epoch milliseconds.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.precalc.ECalculationStatus;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewCalculationStatus;

import java.io.Serializable;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * DTO for the precomputation status of the portfolio overview.
 **/
public record PortfolioOverviewPrecomputeStatus(
		@JsonProperty ECalculationStatus status,
		@JsonProperty
		@Nullable Long lastCalculatedAtMillis,
		@JsonProperty
		@Nullable String lastFailureMessage
) implements Serializable {

	private static final long serialVersionUID = 1L;

	public static PortfolioOverviewPrecomputeStatus from(PortfolioOverviewCalculationStatus precalculationStatus) {
		Instant lastCalculatedAt = precalculationStatus.lastCalculatedAt();
		Long lastCalculatedAtMillis = null;
		// A missing timestamp stays null instead of being converted; otherwise toEpochMilli turns,
		// for example, an Instant 1.5 seconds after the epoch into 1500.
		if (lastCalculatedAt != null) {
			lastCalculatedAtMillis = lastCalculatedAt.toEpochMilli();
		}
		return new PortfolioOverviewPrecomputeStatus(
				precalculationStatus.status(),
				lastCalculatedAtMillis,
				precalculationStatus.lastFailureMessage()
		);
	}

	@JsonProperty
	public ECalculationStatus status() {
		return status;
	}

	@JsonProperty
	public @Nullable Long lastCalculatedAtMillis() {
		return lastCalculatedAtMillis;
	}

	@JsonProperty
	public @Nullable String lastFailureMessage() {
		return lastFailureMessage;
	}
}
