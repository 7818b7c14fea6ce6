package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Number of distinct users per filtered time range.
 */
public record UserCounts(
		int lastDay,
		@JsonProperty int lastWeek,
		@JsonProperty int lastMonth,
		@JsonProperty int lastQuarter,
		@JsonProperty int last180Days,
		@JsonProperty int lastYear
) {

}
