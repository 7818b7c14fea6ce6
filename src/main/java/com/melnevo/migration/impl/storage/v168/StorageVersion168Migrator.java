package com.melnevo.migration.impl.storage.v168;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates from 167 to 168. Replaces parameters of the {@code issue-treemap}
 * widget. We remove the parameters "Show weighted averages" and "Show
 * assessment ratios" and add new parameters "Show summary", "Summary type" and
 * "Violation threshold".
 *
 * <p>
 * "Show summary" is migrated based on the values of the parameters it replaces.
 *
 * <p>
 * "Summary type" is set to AVERAGE_BASED. "Violation threshold" is set to 1.
 */
@ThreadSafe
public class StorageVersion168Migrator extends DashboardMigratorBase {
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion168Migrator::migrateSummaryParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateSummaryParameters(ObjectNode widget) {
		// Widgets without a "widget-id" are still migrated; only those naming a different widget
		// are skipped.
		if (widget.has("widget-id") && !widget.get("widget-id").asString().equals("issue-treemap")) {
			return widget;
		}

		// Summary is shown only if neither old flag is false; a missing flag counts as true, so a
		// widget lacking both gets true.
		boolean showSummary = (!widget.has("Show weighted averages") || widget.get("Show weighted averages").booleanValue())
				&& (!widget.has("Show assessment ratios") || widget.get("Show assessment ratios").booleanValue());

		// Old flags are dropped after being read, so the order of these steps matters.
		widget.remove("Show weighted averages");
		widget.remove("Show assessment ratios");
		widget.put("Show summary", showSummary);
		widget.put("Summary type", "AVERAGE_BASED");
		// Summary type and threshold are fixed defaults, independent of the old settings.
		widget.put("Violation threshold", 1);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V168;
	}

}
