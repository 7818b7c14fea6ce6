/*
 * Dashboard migration for storage version 14 that renames the metric "Test Coverage" to "Line
 * Coverage". The class supplies patterns and replacements to MetricReplacingDashboardMigratorBase
 * and delegates the rewriting to the inherited migrate.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/**
 * Migrates all dashboards from version 14 to the next version.
 * <ul>
 * <li>Replaces "Test Coverage" metric name with "Line Coverage"</li>
 * </ul>
 */
public class MigrateVersion14Dashboards extends MetricReplacingDashboardMigratorBase {
    private static final String TEST_COVERAGE = "Test Coverage";
    private static final String LINE_COVERAGE = "Line Coverage";

    /** Constructor */
    public MigrateVersion14Dashboards() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V14;
    }

    @Override
    public String migrateDescriptorJSON(String descriptorJSON) {
        return migrate(descriptorJSON);
    }

    @Override
    protected String getWidgetDescriptorRegex(String metric) {
        // Matches a widget entry with exactly one space after the colon. For metric "m" the
        // pattern is "m": "Test Coverage", and it becomes "m": "Line Coverage".
        return "\"" + metric + "\": \"" + TEST_COVERAGE + "\"";
    }

    @Override
    protected String getWidgetDescriptorReplacement(String metric) {
        return "\"" + metric + "\": \"" + LINE_COVERAGE + "\"";
    }

    @Override
    protected String getSingleMetricRegex() {
        // The bare metric name with no quotes, used where a metric appears on its own.
        return TEST_COVERAGE;
    }

    @Override
    protected String getSingleMetricReplacement() {
        return LINE_COVERAGE;
    }
}
