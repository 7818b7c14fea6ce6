package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrates dashboard widget parameter values to their new types. */
@ThreadSafe
public class MigrateVersion189DashboardParameterTypes extends DashboardMigratorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Pattern CATEGORY_SEPARATOR = Pattern.compile(", ");
	private static final Set<String> SINGLE_COLOR_PARAMETER_NAMES = Set.of(
			"Ownership color",
			"Coverage Sources 1 Color",
			"Coverage Sources 2 Color",
			"Overlap Color",
			"Text color",
			"Filtered methods color",
			"Minimum reference count color",
			"Maximum reference count color",
			"Minimum findings count color",
			"Maximum findings count color",
			"Uncovered Color",
			"Fully Covered Color",
			"Default Marker Color",
			"Color",
			"Outline color"
	);

	/**
	 * Called once per dashboard descriptor; the migration runs in place on the parsed widget nodes
	 * and returns the rewritten JSON string.
	 */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		// SafeJsonWidgetMigrator receives migrateParameterTypes as the transform that takes a
		// widget ObjectNode and returns it.
		return new SafeJsonWidgetMigrator(MigrateVersion189DashboardParameterTypes::migrateParameterTypes)
				.migrate(descriptorJSON);
	}

	/**
	 * Each step checks for its own keys and skips widgets that lack them. The coverage merge must
	 * run before anything else touches "Coverage Sources".
	 */
	private static ObjectNode migrateParameterTypes(ObjectNode widget) {
		mergeCrossAnnotationWithPartitionSelection(widget);
		removeIsArchitectureField(widget);
		migrateTypeFilterParameterValues(widget);
		migrateAssessmentFilterParameterValues(widget);
		migrateColorParameter(widget);
		migrateFindingCategories(widget);
		removeUnusedParameters(widget);
		return widget;
	}

	private static void removeIsArchitectureField(ObjectNode widget) {
		// Only direct object-valued children lose "isArchitecture"; arrays and deeper nesting are
		// left as they are.
		widget.valueStream().forEach(value -> {
			if (value instanceof ObjectNode object) {
				object.remove("isArchitecture");
			}
		});
	}

	private static void mergeCrossAnnotationWithPartitionSelection(ObjectNode widget) {
		if (widget.has("Coverage Sources 1")) {
			// The cast assumes an object value; any other node type throws ClassCastException.
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 1");
			migrateCoverageSources(coverageSources);
		}
		if (widget.has("Coverage Sources 2")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 2");
			migrateCoverageSources(coverageSources);
		}
		if (widget.has("Coverage Sources")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources");
			migrateCoverageSources(coverageSources);
			// Only the single "Coverage Sources" parameter absorbs "Cross-annotate execution"; the
			// numbered variants keep just the empty project list.
			if (widget.has("Cross-annotate execution")) {
				ArrayNode crossAnnotateExecution = (ArrayNode) widget.get(
						"Cross-annotate execution");
				// This replaces the empty array that migrateCoverageSources set a line earlier, so
				// that call must come first or the projects would be lost.
				coverageSources.set("crossAnnotationProjects", crossAnnotateExecution);
				widget.remove("Cross-annotate execution");
			}
		}
	}

	private static void migrateCoverageSources(ObjectNode coverageSources) {
		// Copy the partition selection over and clean up old properties
		coverageSources.set("partitions", coverageSources.get("selectedCoverageSources"));
		coverageSources.remove("selectedCoverageSources");
		coverageSources.set("crossAnnotationProjects", JsonUtils.getObjectMapper().createArrayNode());
	}

	private static void migrateTypeFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Type filter")) {
			return;
		}

		// asText yields "" for object or array values, which then falls to the default branch.
		String oldValue = widget.get("Type filter").asText();
		String newValue = switch (oldValue) {
			case "Show all" -> "ALL";
			case "Hide false positives" -> "HIDE_FALSE_POSITIVES";
			case "Hide tolerations" -> "HIDE_TOLERATED";
			case "Hide false positives and tolerations" -> "EXCLUDED";
			case "Show false positives" -> "ONLY_FALSE_POSITIVES";
			case "Show tolerations" -> "ONLY_TOLERATED";
			case "Show false positives and tolerations" -> "ONLY_BLACKLISTED";
			// Values already in the new form, such as "ALL", also reach this branch, so running
			// the step twice on the same widget fails.
			default -> CCSMAssert.fail("Unexpected value for 'Type filter': " + oldValue);
		};
		widget.put("Type filter", newValue);
	}

	private static void migrateAssessmentFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Assessment filter")) {
			return;
		}

		String oldValue = widget.get("Assessment filter").asText();
		String newValue = switch (oldValue) {
			case "Show all" -> "none";
			case "Show only red findings" -> "red";
			case "Show only yellow findings" -> "yellow";
			// "none" marks the unfiltered case; any other old text is rejected like the type
			// filter.
			default -> CCSMAssert.fail("Unexpected value for 'Assessment filter': " + oldValue);
		};
		widget.put("Assessment filter", newValue);
	}

	private static void migrateColorParameter(ObjectNode widget) {
		// Collapses each known single-color parameter from an array to a plain string. For
		// example, ["#f00"] becomes "#f00". ["#f00","#0f0"] logs a warning and keeps "#f00". []
		// logs a warning and becomes "", because asText of an array is empty. A plain string is
		// written back unchanged.
		SINGLE_COLOR_PARAMETER_NAMES.forEach(parameterName -> {
			if (widget.has(parameterName)) {
				JsonNode parameterValue = widget.get(parameterName);
				if (parameterValue.isArray()) {
					if (parameterValue.size() != 1) {
						LOGGER.warn("Expected exactly one color value for parameter '{}', but found: {}",
								parameterName, parameterValue.size());
					}
					if (!parameterValue.isEmpty()) {
						widget.put(parameterName, parameterValue.get(0).asText());
						// only overwrite if the value was actually present
						return;
					}
				}
				// keep current value or if no value present store empty string
				widget.put(parameterName, parameterValue.asText());
			}
		});
	}

	private static void migrateFindingCategories(ObjectNode widget) {
		if (!widget.has("Selected categories")) {
			return;
		}
		String parameterValue = widget.get("Selected categories").asText();

		ArrayNode arrayNode = JsonUtils.getObjectMapper().createArrayNode();
		// Splits on exactly comma plus space. "A, B, " gives "A" and "B", because trailing empties
		// are dropped. "" gives one empty piece, which the filter removes, leaving []. "A,B" stays
		// a single category.
		for (String category : CATEGORY_SEPARATOR.split(parameterValue)) {
			if (!category.isEmpty()) {
				arrayNode.add(category);
			}
		}

		widget.set("Selected categories", arrayNode);
	}

	private static void removeUnusedParameters(ObjectNode widget) {
		if (!widget.has("widget-id")) {
			return;
		}
		String widgetId = widget.get("widget-id").asText();

		// Only these two widget ids lose parameters. Other widgets keep "Colors" and "Upper Y axis
		// value" untouched.
		if ("commit-chart".equals(widgetId)) {
			widget.remove("Upper Y axis value");
			widget.remove("Colors");
		} else if ("tga-trend".equals(widgetId)) {
			widget.remove("Colors");
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// Ties this migration to storage version 189, the number in the class name.
		return EStorageSystemVersion.STORAGE_SYSTEM_V189;
	}

}
