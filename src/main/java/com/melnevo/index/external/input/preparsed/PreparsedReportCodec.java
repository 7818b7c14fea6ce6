package com.melnevo.index.external.input.preparsed;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.intellij.lang.annotations.Language;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serializes import infos to a versioned JSON storage format and reads both this versioned format and all previously
 * supported unversioned formats. Reading folds legacy formats into the current model, erroring on anything newer than
 * this version.
 * <p>
 * Raw reports are rejected on writing.
 */
public final class PreparsedReportCodec {

	/**
	 * Raising this needs a matching case in PreparsedReportMigrations.migrateToNextVersion, or
	 * older reports fail to migrate.
	 */
	public static final int CURRENT_VERSION = 1;

	/**
	 * The mix-in adds the short type ids to every import info without annotating the info classes.
	 */
	private static final JsonMapper MAPPER = JsonUtils.defaultObjectMapperBuilder()
			.addMixIn(ExternalAnalysisImportInfo.class, ExternalAnalysisImportInfoTypeIds.class).build();

	/**
	 * Serializes the import infos into the pre-parsed report storage format. Raw reports are rejected.
	 */
	public static @Language("JSON") String toReportContent(
			Collection<? extends ExternalAnalysisImportInfo<?>> importInfos) {
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			// Raw reports must not be stored, so the whole collection is rejected before anything
			// is written.
			if (importInfo instanceof ExternalAnalysisImportInfoReport) {
				throw new IllegalArgumentException(
						"Raw reports cannot be stored pre-parsed: " + importInfo.getReportUniformPaths());
			}
		}
		return MAPPER.writeValueAsString(new PreparsedReport(CURRENT_VERSION, new ArrayList<>(importInfos)));
	}

	/**
	 * Reads all import infos, automatically migrating legacy formats to the current version.
	 */
	public static List<ExternalAnalysisImportInfo<?>> toImportInfos(@Language("JSON") String reportContent)
			throws JsonSerializationException {
		try {
			// Fast path: current reports are bound directly without building a tree; everything
			// else goes through migration.
			if (startsWithCurrentVersion(reportContent)) {
				return MAPPER.readValue(reportContent, PreparsedReport.class).importInfos();
			}

			JsonNode report = MAPPER.readTree(reportContent);
			// Empty or literal null content has no format to migrate, so it is reported as empty.
			if (report.isMissingNode() || report.isNull()) {
				throw new JsonSerializationException("Pre-parsed report is empty.");
			}
			JsonNode currentVersionReport = PreparsedReportMigrations.migrateToCurrentVersion(report);
			return MAPPER.treeToValue(currentVersionReport, PreparsedReport.class).importInfos();
		} catch (JacksonException e) {
			throw new JsonSerializationException("Failed to read pre-parsed report: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether the content is an object starting with the current format version. This only reads the start of
	 * the report.
	 */
	private static boolean startsWithCurrentVersion(String reportContent) {
		try (JsonParser parser = MAPPER.createParser(reportContent)) {
			// The version must be the first property; a current report with it later takes the
			// slower migration path and still reads correctly.
			return parser.nextToken() == JsonToken.START_OBJECT && PreparsedReport.VERSION_PROPERTY.equals(
					parser.nextName()) && parser.nextToken() == JsonToken.VALUE_NUMBER_INT
						   && parser.getIntValue() == CURRENT_VERSION;
		}
	}

	private PreparsedReportCodec() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
