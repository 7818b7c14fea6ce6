package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Single MC/DC condition as read from JSON; the compact constructor below is marked as the creator
 * and does no validation.
 */
public record McDcConditionDTO(
	@JsonProperty boolean fulfilled,
	@JsonProperty String description
) {
	@JsonCreator // tells jackson that this is the constructor to use
	public McDcConditionDTO {}
}
