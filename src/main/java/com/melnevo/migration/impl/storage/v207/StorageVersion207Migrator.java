/*
 * Renames the "Assessment filter" widget parameter to "Severity filter" in dashboard descriptors.
 * The per-widget function is applied through a SafeJsonWidgetMigrator. Widgets without the old
 * parameter are returned unchanged. For the others, the value node moves under the new name as it
 * is.
 */
package com.melnevo.migration.impl.storage.v207;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Renames the widget parameter "Assessment filter" to "Severity filter" in dashboards.
 */
@ThreadSafe
public class StorageVersion207Migrator extends DashboardMigratorBase {

	private static final String OLD_PARAMETER_NAME = "Assessment filter";
	private static final String NEW_PARAMETER_NAME = "Severity filter";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion207Migrator::renameAssessmentFilter)
				.migrate(descriptorJSON);
	}

	private static ObjectNode renameAssessmentFilter(ObjectNode widget) {
		if (!widget.has(OLD_PARAMETER_NAME)) {
			return widget;
		}

		// The value is taken before the old field is removed so it can be kept. An existing
		// "Severity filter" value on the same widget is overwritten by the old parameter's value.
		JsonNode value = widget.get(OLD_PARAMETER_NAME);
		widget.set(NEW_PARAMETER_NAME, value);
		// The old field is removed only after the new one has been set, so the value is never lost
		// in between.
		widget.remove(OLD_PARAMETER_NAME);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V207;
	}
}
