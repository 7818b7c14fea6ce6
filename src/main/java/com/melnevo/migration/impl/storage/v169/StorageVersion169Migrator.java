/*
 * Strips the "Show actions" setting from dashboard widgets: migrateDescriptorJSON hands the static
 * removal function to SafeJsonWidgetMigrator, which applies it to widget nodes of the descriptor
 * JSON and returns the rewritten text.
 */
package com.melnevo.migration.impl.storage.v169;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/**
 * Removes the "Show actions" setting from dashboard widgets.
 */
@ThreadSafe
public class StorageVersion169Migrator extends DashboardMigratorBase {
	private static final String SHOW_ACTIONS_FIELD_NAME = "Show actions";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(StorageVersion169Migrator::migrateShowActionsParameter)
				.migrate(descriptorJSON);
	}

	/** Removes the "Show actions" checkbox parameter from a widget. */
	private static ObjectNode migrateShowActionsParameter(ObjectNode widget) {
		// Removing a key the node lacks leaves it unchanged, so a widget that already has no such
		// setting passes through as is.
		widget.remove(SHOW_ACTIONS_FIELD_NAME);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V169;
	}
}
