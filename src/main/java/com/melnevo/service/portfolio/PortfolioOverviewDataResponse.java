/*
 * Carries the data of the portfolio overview page as a serializable record whose Jackson-annotated
 * components and accessors become the JSON fields: an optional last calculation time in epoch
 * milliseconds, the list of entry results and summary cells keyed by their UUID ids.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EntryResult;
import com.melnevo.index.portfolio.ICellResult;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * DTO of the data for the portfolio overview page.
 */
public record PortfolioOverviewDataResponse(@JsonProperty @Nullable Long lastCalculatedAtMillis,
		@JsonProperty List<EntryResult> entries, @JsonProperty Map<UUID, ICellResult<?>> summaryCells)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	public @Nullable Long lastCalculatedAtMillis() {
		return lastCalculatedAtMillis;
	}

	/** @see EntryResult */
	@JsonProperty
	public List<EntryResult> entries() {
		return entries;
	}

	/**
	 * Summary cells, keyed by their ids.
	 */
	@JsonProperty
	public Map<UUID, ICellResult<?>> summaryCells() {
		return summaryCells;
	}
}
