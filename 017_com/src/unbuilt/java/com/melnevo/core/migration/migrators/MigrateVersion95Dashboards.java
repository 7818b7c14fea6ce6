package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the dashboards by transforming parameter values for widgets where the wrong value type was sent due
 * to wrong default values in the frontend.
 */
@ThreadSafe
public class MigrateVersion95Dashboards extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return migrateDescriptor(descriptorJSON);
	}

	/** Migrates pre-Melnevo 9.5 dashboards. */
	public static @NonNull String migrateDescriptor(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion95Dashboards::repairAdditionalPathsParameter).migrate(
				descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V95;
	}

	/**
	 * Repairs the timespan parameters 'Trend', 'Findings since', 'Baseline' and 'End date' by parsing the value as
	 * a number of days:
	 * <pre>
	 *    "Findings since": {
	 *       "type": "timespan",
	 *       "value": "0"
	 * </pre>
	 * becomes
	 * <pre>
	 *    "Findings since": {
	 *       "type": "TIMESPAN",
	 *       "value": { "days": 0 }
	 * </pre>
	 */
	private static ObjectNode repairAdditionalPathsParameter(ObjectNode widgetElement) {
		// The attributes are independent of each other, so their order does not matter. Absent
		// ones are skipped.
		String[] attributesToMigrate = new String[] {
				"Trend", "Findings since", "Baseline", "End date"
		};

		for (String attribute : attributesToMigrate) {
			migrateAttribute(widgetElement, attribute);
		}
		return widgetElement;
	}

	private static void migrateAttribute(ObjectNode widgetElement, String attributeToMigrate) {
		ObjectNode trendObject = (ObjectNode) widgetElement.get(attributeToMigrate);

		if (trendObject == null) {
			return;
		}

		JsonNode type = trendObject.get("type");

		// The case-insensitive match also accepts an already migrated "TIMESPAN". The type is
		// normalized even if the value below cannot be parsed.
		if (type != null && type.isTextual() && type.textValue().equalsIgnoreCase("timespan")) {
			trendObject.set("type", JsonNodeFactory.instance.textNode("TIMESPAN"));

			JsonNode value = trendObject.get("value");

			if (value != null) {
				// A value that is already an object, like {"days": 0}, parses to null and is kept.
				// This makes a second run harmless.
				Integer dayValue = parseDayValue(value);

				if (dayValue == null) {
					return;
				}

				// Example: "value": "7" becomes "value": {"days": 7}.
				ObjectNode newTrendValue = JsonNodeFactory.instance.objectNode();
				newTrendValue.set("days", JsonNodeFactory.instance.numberNode(dayValue));

				trendObject.set("value", newTrendValue);
			}
		}
	}

	private static @Nullable Integer parseDayValue(JsonNode value) {
		if (value.isInt()) {
			return value.intValue();
		} else if (value.isTextual()) {
			try {
				// Embedded quotes are stripped first, so the text "\"7\"" yields 7. Non-numeric
				// text such as "abc" returns null and leaves the value as is.
				return Integer.parseInt(value.textValue().replaceAll("\"", ""));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

}
