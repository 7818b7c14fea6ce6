package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The number of users (or committers) active within an activity period.
 *
 * @param period
 *            the readable name of the period (see {@link EUserActivityPeriods#getName()})
 * @param count
 *            the number of active users in the period
 */
public record UserActivity(@JsonProperty("period") String period, @JsonProperty("count") int count) {
}
