package com.melnevo.index.external.input.preparsed;

import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * The past storage formats of pre-parsed reports and the migration of each format to the next one. Migrations convert
 * JSON nodes without relying on the report classes.
 */
final class PreparsedReportMigrations {

	private static final String LEGACY_TYPE_PROPERTY = "type";
	/**
	 * Format 0 wrote full Java class names, built from this package and the class name.
	 */
	private static final String LEGACY_PACKAGE = "com.melnevo.index.external.input.info.";

	/**
	 * The type ids of all import info classes. Current reports use short ids instead of the Java class names used by
	 * pre-versioning reports.
	 */
	private static final Map<String, String> TYPE_IDS_BY_LEGACY_TYPE_ID = Map.ofEntries(
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoCompilationCommand", "COMPILATION_COMMAND"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoDependencyInfo", "DEPENDENCY_INFO"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoExecutionUnit", "EXECUTION_UNIT"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoFindings", "FINDINGS"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoIssues", "ISSUES"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoSpecItems", "SPEC_ITEMS"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoLineCoverage", "LINE_COVERAGE"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoProbeCoverage", "PROBE_COVERAGE"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoMultiFileRangeCoverage", "MULTI_FILE_RANGE_COVERAGE"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoTestExecution", "TEST_EXECUTION"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoMetrics", "METRICS"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoMetricSchemaChange", "METRIC_SCHEMA_CHANGE"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisImportInfoProcessStepInfo", "PROCESS_STEP_INFO"),
			Map.entry(LEGACY_PACKAGE + "ExternalAnalysisSimulinkCodeGenerationTraceInfo",
					"SIMULINK_CODE_GENERATION_TRACE_INFO"));

	/**
	 * Migrates a report of any supported format to {@link PreparsedReportCodec#CURRENT_VERSION}.
	 *
	 * @throws JsonSerializationException if the content is no pre-parsed report or it has a newer version than
	 *                                    supported by this Melnevo version.
	 */
	static JsonNode migrateToCurrentVersion(JsonNode report) throws JsonSerializationException {
		int version = determineVersion(report);
		// Versions between 0 and CURRENT_VERSION are migrated step by step; each step lifts the
		// report by exactly one version.
		if (version < 0) {
			throw new JsonSerializationException("Pre-parsed report has invalid format version " + version + ".");
		} else if (version > PreparsedReportCodec.CURRENT_VERSION) {
			throw new JsonSerializationException(
					"Pre-parsed report has format version %d, but this Melnevo version supports at most %d. It was written by a newer Melnevo version."
							.formatted(version, PreparsedReportCodec.CURRENT_VERSION));
		}

		JsonNode migrated = report;
		// For example, a format 0 report with CURRENT_VERSION 1 runs one step, from 0 to 1.
		for (int fromVersion = version; fromVersion < PreparsedReportCodec.CURRENT_VERSION; fromVersion++) {
			migrated = migrateToNextVersion(migrated, fromVersion);
		}
		return migrated;
	}

	private static int determineVersion(JsonNode report) throws JsonSerializationException {
		if (report.isArray()) {
			return 0; // Format 0: unversioned list of import infos
		} else if (report.isObject()) {
			JsonNode version = report.get(PreparsedReport.VERSION_PROPERTY);
			// A non-integral or missing version is not taken as one; an object with a "type" then
			// counts as a single legacy info.
			if (version != null && version.isIntegralNumber()) {
				// Values beyond int range are cut by asInt, so the reported version may differ
				// from the stored one.
				return version.asInt();
			}
			if (report.has(LEGACY_TYPE_PROPERTY)) {
				return 0; // Format 0: unversioned single import info
			}
		}
		throw new JsonSerializationException("Content is not a pre-parsed report.");
	}

	private static JsonNode migrateToNextVersion(JsonNode report, int fromVersion) {
		return switch (fromVersion) {
			case 0 -> migrateFromVersion0(report);
			// Reached only when CURRENT_VERSION was raised without adding the matching migration.
			default -> throw new IllegalStateException("No migration from format version " + fromVersion);
		};
	}

	/**
	 * <p>
	 * <b>Format 0:</b> unversioned, either a single import info object or a list of import infos directly - without
	 * the wrapping {@link PreparsedReport}. Type ids are Java class names instead of IDs.
	 */
	private static ObjectNode migrateFromVersion0(JsonNode legacyReport) {
		ArrayNode importInfos = JsonNodeFactory.instance.arrayNode();
		if (legacyReport.isArray()) {
			// A bare list becomes the import infos; a single object becomes a list of one.
			importInfos.addAll((ArrayNode) legacyReport);
		} else {
			importInfos.add(legacyReport);
		}

		for (JsonNode importInfo : importInfos) {
			JsonNode legacyTypeId = importInfo.path(LEGACY_TYPE_PROPERTY);
			// Unknown or non-string types are kept as they are and fail later when the report is
			// read.
			if (legacyTypeId.isString() && TYPE_IDS_BY_LEGACY_TYPE_ID.containsKey(legacyTypeId.stringValue())) {
				((ObjectNode) importInfo).put(LEGACY_TYPE_PROPERTY,
						TYPE_IDS_BY_LEGACY_TYPE_ID.get(legacyTypeId.stringValue()));
			}
		}

		ObjectNode report = JsonNodeFactory.instance.objectNode();
		// Fixed at 1, the version this step produces, not CURRENT_VERSION; later steps raise it
		// further.
		report.put(PreparsedReport.VERSION_PROPERTY, 1);
		report.set(PreparsedReport.IMPORT_INFOS_PROPERTY, importInfos);
		return report;
	}

	private PreparsedReportMigrations() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
