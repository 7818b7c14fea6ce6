/*
 * Normalizes the Filters parameter of each widget in a dashboard descriptor into a JSON object
 * with includedPaths and excludedPaths arrays. migrateDescriptorJSON hands the descriptor to
 * SafeJsonDescriptorMigrator with repairIncludeExcludePathsParameter as the transformation, which
 * edits the widget nodes in place and returns the same root node.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/**
 * Ensures that the Filters parameter of dashboard widgets contains included and excluded paths. A Filters parameter
 * stored as an array is recreated as an object.
 */
public class MigrateVersion81FindingChurnWidgetParameter extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion81FindingChurnWidgetParameter::repairIncludeExcludePathsParameter).migrate(descriptorJSON);
	}

	public static JsonNode repairIncludeExcludePathsParameter(JsonNode descriptorJSON) {
		ArrayNode widgets = (ArrayNode) descriptorJSON.get("widgets");
		// Null widget entries are skipped, and a widget whose Filters is missing or is neither an
		// object nor an array is left as it is.
		for (JsonNode widgetElement : widgets) {
			if (widgetElement.isNull()) {
				continue;
			}
			ObjectNode widget = (ObjectNode) widgetElement;
			JsonNode filters = widget.get("Filters");
			if (filters instanceof ObjectNode) {
				repairFindingsFilters((ObjectNode) filters);

			} else if (filters instanceof ArrayNode) {
				// An array-valued Filters is discarded, not converted: its contents are lost, and
				// the replacement object gets empty includedPaths, excludedPaths, filters and
				// assessmentFilters arrays.
				widget.remove("Filters");
				ObjectNode newFiltersNode = JsonNodeFactory.instance.objectNode();
				widget.set("Filters", newFiltersNode);
				repairFindingsFilters(newFiltersNode);

				// Generate the remaining fields of the findings filters manually
				newFiltersNode.set("filters", JsonNodeFactory.instance.arrayNode());
				newFiltersNode.set("assessmentFilters", JsonNodeFactory.instance.arrayNode());
			}
		}
		return descriptorJSON;
	}

	private static void repairFindingsFilters(ObjectNode findingsFilters) {
		// Existing path arrays are kept; only absent keys get an empty array.
		if (!findingsFilters.has("includedPaths")) {
			findingsFilters.set("includedPaths", JsonNodeFactory.instance.arrayNode());
		}
		if (!findingsFilters.has("excludedPaths")) {
			findingsFilters.set("excludedPaths", JsonNodeFactory.instance.arrayNode());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V81;
	}
}
