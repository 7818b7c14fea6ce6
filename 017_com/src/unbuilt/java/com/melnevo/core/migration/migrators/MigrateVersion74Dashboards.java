/*
 * For storage version 74, removes the "Hide findings created before start" parameter from every
 * widget of a dashboard descriptor. migrateDescriptorJSON passes
 * removeHideFindingsCreatedBeforeStartParameter to SafeJsonDescriptorMigrator, which applies it to
 * the descriptor. The parsed tree is changed in place and then returned.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/** Delete obsolete parameter "Hide findings created before start" in dashboard widgets. */
public class MigrateVersion74Dashboards extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion74Dashboards::removeHideFindingsCreatedBeforeStartParameter)
				.migrate(descriptorJSON);
	}

	/**
	 * Deletes the obsolete parameter "Hide findings created before start" from all widgets.
	 */
	public static JsonNode removeHideFindingsCreatedBeforeStartParameter(JsonNode descriptorJSON) {
		ArrayNode widgets = (ArrayNode) descriptorJSON.get("widgets");
		for (JsonNode widgetElement : widgets) {
			// JSON null entries in the widgets array are skipped, because casting them to
			// ObjectNode would fail.
			if (widgetElement.isNull()) {
				continue;
			}

			ObjectNode widget = (ObjectNode) widgetElement;

			// Removing a key that is not present does nothing, so widgets without the parameter
			// and repeated runs are unaffected.
			widget.remove("Hide findings created before start");
		}

		return descriptorJSON;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V74;
	}

}
