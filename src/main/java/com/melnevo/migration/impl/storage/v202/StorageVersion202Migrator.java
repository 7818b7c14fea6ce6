/*
 * Migrates dashboard descriptors to storage version 202. migrateDescriptorJSON passes
 * migrateParameterTypes to SafeJsonWidgetMigrator, which applies it to the descriptor JSON. Each
 * widget object first goes through the v189 parameter-type migration, and then "metrics-table"
 * widgets lose their "Show actions" field.
 */
package com.melnevo.migration.impl.storage.v202;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;
import com.melnevo.migration.impl.storage.v189.StorageVersion189Migrator;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/** Performs the storage migrations for WebUI configurations of storage version 202. */

@ThreadSafe
public class StorageVersion202Migrator extends DashboardMigratorBase {

	private static final String SHOW_ACTIONS_FIELD_NAME = "Show actions";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion202Migrator::migrateParameterTypes).migrate(descriptorJSON);
	}

	private static ObjectNode migrateParameterTypes(ObjectNode widget) {
		// The v189 parameter-type rewrite is reused unchanged and runs before the show-actions
		// removal.
		StorageVersion189Migrator.migrateParameterTypes(widget);
		migrateShowActionsParameter(widget);

		return widget;
	}

	private static void migrateShowActionsParameter(ObjectNode widget) {
		// Widgets without a "widget-id" field are returned unchanged.
		if (!widget.has("widget-id")) {
			return;
		}
		String widgetId = widget.get("widget-id").asString();
		if ("metrics-table".equals(widgetId)) {
			widget.remove(SHOW_ACTIONS_FIELD_NAME);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V202;
	}
}
