/*
 * Rewrites dashboard descriptor JSON so that trend-related widget parameters typed SYSTEM_VERSION
 * become BASELINE, handing migrateTrendParameters to SafeJsonWidgetMigrator as the per-widget
 * transformation.
 */
package com.melnevo.migration.impl.storage.v199;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import java.util.Set;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/**
 * Dashboard migrator that uses BASELINE for configuration of trends instead of
 * SYSTEM_VERSION.
 *
 */
@ThreadSafe
public class StorageVersion199Migrator extends DashboardMigratorBase {

	private static final Set<String> TREND_PARAMETER_NAMES = Set.of("Trend", "Baseline", "End date", "Findings since");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion199Migrator::migrateTrendParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateTrendParameters(ObjectNode widget) {
		for (String baselineProperty : TREND_PARAMETER_NAMES) {
			// A missing parameter or missing type is skipped, and any other type is kept; e.g.
			// {"Baseline":{"type":"SYSTEM_VERSION"}} becomes {"Baseline":{"type":"BASELINE"}}.
			if (widget.has(baselineProperty) && widget.get(baselineProperty).has("type")
					&& "SYSTEM_VERSION".equals(widget.get(baselineProperty).get("type").asString())) {
				ObjectNode baselineNode = (ObjectNode) widget.get(baselineProperty);
				// put overwrites the type inside the widget's own child node, so the returned
				// widget carries the change.
				baselineNode.put("type", "BASELINE");
			}
		}
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V199;
	}
}
