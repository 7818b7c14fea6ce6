/*
 * For storage version 73, rewrites dashboard descriptors so each plain-text "path" in a widget's
 * "Additional paths" parameter becomes an object holding that path. migrateDescriptorJSON passes
 * repairAdditionalPathsParameter to SafeJsonDescriptorMigrator, which applies it to the
 * descriptor. repairAdditionalPathsParameter walks the widgets array and hands each additional
 * path entry to repairPath. Entries whose path is already an object are left alone, so running the
 * migration twice changes nothing more.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.MigrationException;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/** Repair additional paths in dashboard widgets. */
public class MigrateVersion73Dashboards extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion73Dashboards::repairAdditionalPathsParameter)
				.migrate(descriptorJSON);
	}

	/**
	 * Converts plain text paths in the "Additional paths" widget parameter into path objects.
	 */
	public static JsonNode repairAdditionalPathsParameter(JsonNode descriptorJSON) {
		// The descriptor is expected to have a "widgets" array. If it is missing, get returns null
		// and the loop throws a NullPointerException.
		ArrayNode widgets = (ArrayNode) descriptorJSON.get("widgets");
		for (JsonNode widgetElement : widgets) {
			// JSON null entries in the widgets array are kept and skipped, because casting them to
			// ObjectNode would fail.
			if (widgetElement.isNull()) {
				continue;
			}

			ObjectNode widget = (ObjectNode) widgetElement;

			ArrayNode additionalPathsParameter = (ArrayNode) widget.get("Additional paths");
			if (additionalPathsParameter != null) {
				for (int i = 0; i < additionalPathsParameter.size(); ++i) {
					// Each entry of the parameter is cast to an object, so the entries must be
					// JSON objects.
					ObjectNode additionalPath = (ObjectNode) additionalPathsParameter.get(i);
					repairPath(additionalPath);
				}
			}
		}

		return descriptorJSON;
	}

	private static void repairPath(ObjectNode additionalPath) {
		JsonNode pathParameter = additionalPath.get("path");
		// Only text values are converted. An object or a missing path, where get returns null,
		// fails the instanceof check and stays as it is.
		if (pathParameter instanceof TextNode) {
			String path = pathParameter.asText();
			ObjectNode newPathParameter = JsonNodeFactory.instance.objectNode();
			newPathParameter.set("path", JsonNodeFactory.instance.textNode(path));
			// Example: {"path":"src/a"} becomes {"path":{"path":"src/a"}}, since set replaces the
			// old text node in place.
			additionalPath.set("path", newPathParameter);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V73;
	}

}
