package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Updates the dashboard configurations to fit the new naming of metrics/queries. Also updates old dashboard
 * configurations referencing the {@code test-pyramid} widget id to its new id {@code stacked-bar-chart}.
 *
 * @see MigrateVersion96IssueMetricDescriptor
 */
@ThreadSafe
public class MigrateVersion96Dashboards extends DashboardMigratorBase {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V96;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return migrateDescriptor(descriptorJSON);
	}

	/** Migrates pre-Melnevo 9.6 dashboards. */
	public static @NonNull String migrateDescriptor(String descriptorJSON) throws MigrationException {
		// The three renames and the widget id change are independent. Each one does nothing when
		// its attribute or id is absent.
		return new SafeJsonWidgetMigrator(widgetElement -> {
			renameAttribute(widgetElement, "Issue Metric (Saved Query)", "Stored Issue Query");
			renameAttribute(widgetElement, "Requirement Metric (Saved Query)", "Stored Specification Item Query");
			renameAttribute(widgetElement, "Test paths", "Stored Test Query");
			modifyPyramidWidgetId(widgetElement);
			return widgetElement;
		}).migrate(descriptorJSON);
	}

	/**
	 * Renames the "test-pyramid" widget id to "stacked-bar-chart".
	 */
	private static void modifyPyramidWidgetId(ObjectNode widgetElement) {
		String fieldName = "widget-id";
		// has() is checked first so widgets without a "widget-id" are left alone.
		if (!widgetElement.has(fieldName) || !widgetElement.get(fieldName).textValue().equals("test-pyramid")) {
			return;
		}
		widgetElement.set(fieldName, new TextNode("stacked-bar-chart"));
	}
}
