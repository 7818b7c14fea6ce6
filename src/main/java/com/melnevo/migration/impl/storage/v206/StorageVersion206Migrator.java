/*
 * Strips the zooming and action menu parameters from trend widgets in dashboard descriptors.
 * migrateDescriptorJSON hands the descriptor to a SafeJsonWidgetMigrator, which applies the
 * per-widget function. That function leaves a widget unchanged if it has no "widget-id" or if its
 * id is not in the trend set. Otherwise it removes the zooming field and both the current and the
 * legacy spelling of the action menu field. Other widget fields are kept.
 */
package com.melnevo.migration.impl.storage.v206;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import java.util.Set;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/**
 * Removes the zooming and action menu parameters from the trend widgets of dashboards.
 *
 * Affected widgets: metrics-trend-chart, assessment-trend-chart, tga-trend, single-trend-chart, commit-chart
 */
@ThreadSafe
public class StorageVersion206Migrator extends DashboardMigratorBase {

	private static final String ZOOMING_FIELD_NAME = "Zooming";
	private static final String ACTION_MENU_FIELD_NAME = "Action menu";
	/**
	 * This is the older spelling without the space. Both spellings are removed because a widget
	 * may carry either one, and removing an absent field does nothing.
	 */
	private static final String ACTION_MENU_FIELD_NAME_LEGACY = "Actionmenu";

	/**
	 * Widget ids are compared exactly against this set, so a widget id that differs only in case
	 * is not affected.
	 */
	private static final Set<String> TREND_WIDGET_IDS = Set.of("metrics-trend-chart", "assessment-trend-chart",
			"tga-trend", "single-trend-chart", "commit-chart");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion206Migrator::removeZoomAndActionMenuParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode removeZoomAndActionMenuParameters(ObjectNode widget) {
		// Widgets without an id are passed through unchanged rather than treated as an error.
		if (!widget.has("widget-id")) {
			return widget;
		}

		String widgetId = widget.get("widget-id").asString();
		if (!TREND_WIDGET_IDS.contains(widgetId)) {
			return widget;
		}

		// Each remove is a no-op when the field is missing, so no presence checks are needed.
		widget.remove(ZOOMING_FIELD_NAME);
		widget.remove(ACTION_MENU_FIELD_NAME);
		widget.remove(ACTION_MENU_FIELD_NAME_LEGACY);

		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V206;
	}
}
