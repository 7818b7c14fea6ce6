/*
 * Turns the old parameter values in a dashboard descriptor into their new shape.
 * migrateDescriptorJSON passes migrateParameterTypes, which takes a single widget ObjectNode, to
 * SafeJsonWidgetMigrator. migrateParameterTypes changes that node in place through seven private
 * static helpers and returns the same instance. The helpers share only the constant pattern, the
 * color-name set and the logger. Most helpers return early or do nothing when their parameter is
 * absent.
 */
package com.melnevo.migration.impl.storage.v189;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates the descriptor JSON of persisted dashboards by:
 * <ul><li>merging the cross-annotation projects into the coverage source selections
 * <li>removing the field "isArchitecture" from all object parameter values
 * <li>migrate the "Type filter" and "Assessment filter" parameters to use defined values
 * <li>migrate single color parameters stored as lists to a single value
 * <li>migrate the finding category strings to categories arrays
 * <li>removing parameters that are no longer used
 * </ul>
 */
@ThreadSafe
public class StorageVersion189Migrator extends DashboardMigratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Splits only on a comma followed by exactly one space, so a value like "A,B" stays a single
	 * category.
	 */
	private static final Pattern CATEGORY_SEPARATOR = Pattern.compile(", ");

	/**
	 * Color parameters whose value as a list needs to be migrated to a single value.
	 * These are all parameters that contain a single color.
	 */
	private static final Set<String> SINGLE_COLOR_PARAMETER_NAMES = Set.of("Ownership color",
			"Coverage Sources 1 Color", "Coverage Sources 2 Color", "Overlap Color", "Text color",
			"Filtered methods color", "Minimum reference count color", "Maximum reference count color",
			"Minimum findings count color", "Maximum findings count color", "Uncovered Color", "Fully Covered Color",
			"Default Marker Color", "Color", "Outline color");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		// The result is whatever SafeJsonWidgetMigrator.migrate returns once it has run
		// migrateParameterTypes on the parsed descriptor.
		return new SafeJsonWidgetMigrator(StorageVersion189Migrator::migrateParameterTypes).migrate(descriptorJSON);
	}

	/** Migrates the widget object */
	public static ObjectNode migrateParameterTypes(ObjectNode widget) {
		mergeCrossAnnotationWithPartitionSelection(widget);
		removeIsArchitectureField(widget);
		migrateTypeFilterParameterValues(widget);
		migrateAssessmentFilterParameterValues(widget);
		migrateColorParameter(widget);
		migrateFindingCategories(widget);
		removeUnusedParameters(widget);

		// The input node itself is returned after being mutated; no copy is made.
		return widget;
	}

	/**
	 * Only direct object-valued parameters lose "isArchitecture". Arrays, text values and deeper
	 * nested objects are left untouched.
	 */
	private static void removeIsArchitectureField(ObjectNode widget) {
		widget.valueStream().forEach(value -> {
			if (value instanceof ObjectNode) {
				ObjectNode objectNode = (ObjectNode) value;
				objectNode.remove("isArchitecture");
			}
		});
	}

	/**
	 * A present "partitions" field marks a coverage source as already migrated, which keeps it
	 * from being migrated again. Each cast assumes the parameter value is a JSON object.
	 */
	private static void mergeCrossAnnotationWithPartitionSelection(ObjectNode widget) {
		if (widget.has("Coverage Sources 1") && !widget.get("Coverage Sources 1").has("partitions")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 1");
			migrateCoverageSources(coverageSources);
		}

		if (widget.has("Coverage Sources 2") && !widget.get("Coverage Sources 2").has("partitions")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 2");
			migrateCoverageSources(coverageSources);
		}

		if (widget.has("Coverage Sources") && !widget.get("Coverage Sources").has("partitions")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources");
			migrateCoverageSources(coverageSources);

			// Only the plain "Coverage Sources" parameter takes over the cross-annotation list,
			// replacing the empty array set just before. The numbered sources keep an empty list.
			// The cast requires the old parameter to be an array.
			if (widget.has("Cross-annotate execution")) {
				var crossAnnotateExecution = (ArrayNode) widget.get("Cross-annotate execution");
				coverageSources.set("crossAnnotationProjects", crossAnnotateExecution);
				widget.remove("Cross-annotate execution");
			}
		}
	}

	/**
	 * Renames "selectedCoverageSources" to "partitions" and resets "crossAnnotationProjects" to a
	 * new empty array.
	 */
	private static void migrateCoverageSources(ObjectNode coverageSources) {
		coverageSources.set("partitions", coverageSources.get("selectedCoverageSources"));
		coverageSources.remove("selectedCoverageSources");
		coverageSources.set("crossAnnotationProjects", JsonUtils.getJsonMapper().createArrayNode());
	}

	private static void migrateTypeFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Type filter")) {
			return;
		}
		String oldValue = widget.get("Type filter").asString();
		String newValue;
		// Unknown labels, including already migrated ones such as "ALL", fall to default and are
		// kept. For example, "Show tolerations" becomes "ONLY_TOLERATED".
		switch (oldValue) {
			case "Hide false positives and tolerations":
				newValue = "EXCLUDED";
				break;
			case "Show all":
				newValue = "ALL";
				break;
			case "Show tolerations":
				newValue = "ONLY_TOLERATED";
				break;
			case "Show false positives":
				newValue = "ONLY_FALSE_POSITIVES";
				break;
			case "Show false positives and tolerations":
				newValue = "ONLY_BLACKLISTED";
				break;
			case "Hide false positives":
				newValue = "HIDE_FALSE_POSITIVES";
				break;
			case "Hide tolerations":
				newValue = "HIDE_TOLERATED";
				break;
			default:
				newValue = oldValue;
		}
		// The value is written back as text even when it is unchanged.
		widget.put("Type filter", newValue);
	}

	private static void migrateAssessmentFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Assessment filter")) {
			return;
		}
		String oldValue = widget.get("Assessment filter").asString();
		String newValue;
		// For example, "Show only red findings" becomes "red"; any other value is kept.
		switch (oldValue) {
			case "Show all":
				newValue = "none";
				break;
			case "Show only red findings":
				newValue = "red";
				break;
			case "Show only yellow findings":
				newValue = "yellow";
				break;
			default:
				newValue = oldValue;
		}
		widget.put("Assessment filter", newValue);
	}

	private static void migrateColorParameter(ObjectNode widget) {
		// For each listed name that is present, an array is reduced to its first element, and any
		// other value is rewritten through asString.
		SINGLE_COLOR_PARAMETER_NAMES.forEach(parameterName -> {
			if (widget.has(parameterName)) {
				JsonNode parameterValue = widget.get(parameterName);
				if (parameterValue.isArray()) {
					// For example, ["#ff0000", "#00ff00"] logs a warning with size 2 and stores
					// "#ff0000". An empty array also warns, then falls through to asString on the
					// array.
					if (parameterValue.size() != 1) {
						LOGGER.warn("Expected exactly one color value for parameter '{}', but found: {}", parameterName,
								parameterValue.size());
					}
					// Retrieve first entry if the value is a non-empty list
					if (!parameterValue.isEmpty()) {
						widget.put(parameterName, parameterValue.get(0).asString());
						// This exits only the lambda for the current name, so the loop goes on
						// with the next name and skips the fallback put.
						return;
					}
				}

				widget.put(parameterName, parameterValue.asString());
			}
		});
	}

	private static void migrateFindingCategories(ObjectNode widget) {
		// Values that are already arrays are skipped. For example, "A, , B" splits into "A", ""
		// and "B", and the empty piece is dropped, which gives ["A", "B"].
		if (widget.has("Selected categories") && !widget.get("Selected categories").isArray()) {
			String parameterValue = widget.get("Selected categories").asString();
			ArrayNode arrayNode = JsonUtils.getJsonMapper().createArrayNode();
			for (String category : CATEGORY_SEPARATOR.split(parameterValue)) {
				if (!category.isEmpty()) {
					arrayNode.add(category);
				}
			}

			widget.set("Selected categories", arrayNode);
		}
	}

	/** Remove parameters that are not used any longer */
	private static void removeUnusedParameters(ObjectNode widget) {
		// Parameters are dropped only for the commit-chart and tga-trend widget ids.
		if (!widget.has("widget-id")) {
			return;
		}
		String widgetId = widget.get("widget-id").asString();
		if ("commit-chart".equals(widgetId)) {
			widget.remove("Upper Y axis value");
			widget.remove("Colors");
		} else if ("tga-trend".equals(widgetId)) {
			widget.remove("Colors");
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// The migrated descriptors belong to storage version 189.
		return EStorageSystemVersion.STORAGE_SYSTEM_V189;
	}
}
