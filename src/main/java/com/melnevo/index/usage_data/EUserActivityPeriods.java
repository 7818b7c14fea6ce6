/*
 * Enumerates fixed look-back windows for user activity, each pairing a display label with a
 * java.time Period length.
 */
package com.melnevo.index.usage_data;

import java.time.Period;
import java.time.temporal.TemporalAmount;

public enum EUserActivityPeriods {
    LAST_DAY("Last day", Period.ofDays(1)),
    LAST_WEEK("Last week", Period.ofWeeks(1)),
    LAST_MONTH("Last month", Period.ofMonths(1)),
    /**
     * These are fixed day counts, unlike LAST_MONTH and LAST_YEAR, whose length in days depends on
     * the calendar date they are applied to.
     */
    LAST_90DAYS("Last 90 days", Period.ofDays(90)),
    LAST_180DAYS("Last 180 days", Period.ofDays(180)),
    LAST_YEAR("Last year", Period.ofYears(1));

    private final String name;

    /** The length of the period. */
    private final TemporalAmount amount;

    EUserActivityPeriods(String description, TemporalAmount amount) {
        this.name = description;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    /** Returns the length of the period, which ends now. */
    public TemporalAmount getAmount() {
        return amount;
    }
}
