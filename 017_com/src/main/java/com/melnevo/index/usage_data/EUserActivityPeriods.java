package com.melnevo.index.usage_data;

public enum EUserActivityPeriods {
    LAST_DAY("Last day"),
    LAST_WEEK("Last week"),
    LAST_MONTH("Last month"),
    LAST_90DAYS("Last 90 days"),
    LAST_YEAR("Last year");

    private final String name;

    /**
     * The description is what getName returns, not the constant's name, e.g. LAST_90DAYS gives
     * "Last 90 days".
     */
    EUserActivityPeriods(String description) {
        this.name = description;
    }

    public String getName() {
        return name;
    }
}
