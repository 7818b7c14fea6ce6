/*
 * Dashboard migration for storage version 27 that prefixes metric names starting with "Findings in
 * " with "Number of ". The class gives MetricReplacingDashboardMigratorBase only a start-of-value
 * pattern, so the rest of each name is kept.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/**
 * Migrates all dashboards for {@link EStorageSystemVersion#STORAGE_SYSTEM_V27}.
 * <ul>
 * <li>If a metric name starts with "Findings in ..." it is replaced with "Number of Findings in ..."</li>
 * </ul>
 */
public class MigrateVersion27NumberOfFindingsMetricName extends MetricReplacingDashboardMigratorBase {
    private static final String OLD_NUMBER_OF_FINDINGS_TEXT = "Findings in ";
    private static final String NEW_NUMBER_OF_FINDINGS_TEXT = "Number of Findings in ";

    /** Constructor */
    public MigrateVersion27NumberOfFindingsMetricName() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V27;
    }

    @Override
    public String migrateDescriptorJSON(String descriptorJSON) {
        return migrate(descriptorJSON);
    }

    @Override
    protected String getWidgetDescriptorRegex(String metric) {
        // Any whitespace around the colon matches, and the replacement normalizes it. For example,
        // "m":"Findings in Java" becomes "m": "Number of Findings in Java".
        return "\"" + metric + "\"\\s*:\\s*\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
    }

    @Override
    protected String getWidgetDescriptorReplacement(String metric) {
        return "\"" + metric + "\": \"" + NEW_NUMBER_OF_FINDINGS_TEXT;
    }

    @Override
    protected String getSingleMetricRegex() {
        // The leading quote anchors the match at the start of a string value. An already migrated
        // "Number of Findings in ..." therefore does not match again.
        return "\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
    }

    @Override
    protected String getSingleMetricReplacement() {
        return "\"" + NEW_NUMBER_OF_FINDINGS_TEXT;
    }
}
