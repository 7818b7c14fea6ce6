/*
 * Turns an uploaded JSON findings report into per-path import infos. parseStringReportInternal
 * picks a branch by the first non-blank character: a JSON object is read as one pre-parsed
 * findings info and regrouped by each finding's location path, while anything else is read as an
 * array of per-file records. Each record is then checked, optionally mapped to an indexed path,
 * converted finding by finding, and merged with others of the same path ignoring case. Both
 * branches store their outcome in the result field, which convertToImportInfos returns. resetState
 * clears that field together with the truncation counter and example list, which grow over all
 * files of one report.
 */
package com.melnevo.index.report.generic;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Parser for external findings uploads. Accepts Melnevo's internal format
 * (pre-parsed findings) as well as the external findings format, which is
 * converted to Melnevo's internal format.
 */
public class GenericExternalFindingsParser extends ReportParserBase {

	/**
	 * Caps how many over-long messages are kept for logging; tooLongMessageCount keeps counting
	 * past this cap.
	 */
	private static final int MAX_TOO_LONG_MESSAGE_EXAMPLES = 10;

	private static final Logger LOGGER = LogManager.getLogger();

	private final boolean shouldLookUpPaths;

	/**
	 * Created on the first extractFindings call and then reused by this instance, because
	 * resetState does not clear it.
	 */
	private ExternalAnalysisToolMessageManager messageManager;

	private ExternalAnalysisImportInfos result;

	/**
	 * Counts messages truncated since the last resetState. getFindings logs it after each file, so
	 * the number it reports is cumulative over the report, not per file.
	 */
	private int tooLongMessageCount = 0;

	private final List<String> tooLongMessageExamples = new ArrayList<>();

	public GenericExternalFindingsParser(boolean shouldLookUpPaths) {
		this.shouldLookUpPaths = shouldLookUpPaths;
	}

	@Override
	protected void resetState() {
		super.resetState();
		result = null;
		tooLongMessageCount = 0;
		tooLongMessageExamples.clear();
	}

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath)
			throws ReportParserException {
		// Only the first non-whitespace character decides the format: "{" means a single
		// serialized import info, and any other start goes to the array deserializer, whose
		// SolmeRioException is wrapped below.
		if (report.stripLeading().startsWith("{")) {
			result = parsePreparsedFindings(report);
		} else {
			try {
				ExternalFindingFileData[] externalFindingData = JsonUtils.deserializeFromJsonWithNullCheck(report,
						ExternalFindingFileData[].class);
				parseReport(Arrays.asList(externalFindingData));
			} catch (SolmeRioException e) {
				throw new ReportParserException(e);
			}
		}
	}

	/** Parses pre-parsed findings. */
	private static ExternalAnalysisImportInfos parsePreparsedFindings(
			@Language("JSON") String report) throws ReportParserException {
		ExternalAnalysisImportInfo<?> importInfo;
		try {
			importInfo = JsonUtils.deserializeFromJson(report, ExternalAnalysisImportInfo.class);
		} catch (JsonSerializationException e) {
			throw new ReportParserException(e);
		}

		// Only the findings subtype is accepted; any other import info type falls through to the
		// exception.
		if (importInfo instanceof ExternalAnalysisImportInfoFindings preparsedFindings) {
			ListMap<String, DetachedFinding> findingsByPath = groupByLocation(preparsedFindings.getData());
			ListMap<String, DetachedFinding> deletedFindingsByPath = groupByLocation(
					preparsedFindings.getDeletedFindings());
			ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
			// Takes the union of both key sets so that a path with only deleted findings still
			// gets an info. For example, findings on a and b plus deletions on b and c give three
			// infos a, b and c, with empty lists where a side has nothing.
			Set<String> paths = new HashSet<>(findingsByPath.getKeys());
			paths.addAll(deletedFindingsByPath.getKeys());
			for (String path : paths) {
				result.addInfo(new ExternalAnalysisImportInfoFindings(path, findingsByPath.getCollectionOrEmpty(path),
						deletedFindingsByPath.getCollectionOrEmpty(path)));
			}
			return result;
		}

		throw new ReportParserException(
				"Expected a list of findings per file, but got " + importInfo.getClass().getSimpleName() + ".");
	}

	/**
	 * Keys each finding by its location's uniform path and keeps input order within a path.
	 */
	private static ListMap<String, DetachedFinding> groupByLocation(List<DetachedFinding> findings) {
		ListMap<String, DetachedFinding> findingsByPath = new ListMap<>();
		for (DetachedFinding finding : findings) {
			findingsByPath.add(finding.getLocation().getUniformPath(), finding);
		}
		return findingsByPath;
	}

	/**
	 * Converts the given external finding data into import infos containing all
	 * contained findings.
	 */
	public void parseReport(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
		try {
			result = extractFindings(externalFindingData);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	private ExternalAnalysisImportInfos extractFindings(List<ExternalFindingFileData> externalFindingData)
			throws StorageException, ReportParserException {
		// Built from the CUSTOM tool descriptions of the base class index. It must exist before
		// getFindings runs, because every created finding takes its category name from it.
		if (messageManager == null) {
			messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM,
					externalFindingsGroupDescriptionIndex.getDescriptions(EAnalysisTool.CUSTOM));
		}
		// Case-insensitive keys make paths that differ only in casing share one info. result
		// receives only the first info per path, and later records for that path are merged into
		// it.
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();
		ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();

		for (ExternalFindingFileData fileData : externalFindingData) {
			extractFinding(fileData, resultsByPath, result);
		}
		return result;
	}

	private void extractFinding(ExternalFindingFileData fileData,
			CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath,
			ExternalAnalysisImportInfos result) throws ReportParserException, StorageException {
		fileData.validate();
		String uploadedPath = fileData.getPath();
		String path = uploadedPath;
		if (shouldLookUpPaths) {
			Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(uploadedPath,
					PathLookupOptions.defaults());
			// With lookup enabled, a file unknown to the index is skipped with a warning and adds
			// no info, so the orElse fallback below is never reached.
			if (lookedUpPath.isEmpty()) {
				LOGGER.warn("Obtained external results for a file that is not in the index: {}", uploadedPath);
				return;
			}
			path = lookedUpPath.orElse(uploadedPath);
		}

		List<DetachedFinding> findings = getFindings(messageManager, fileData, path);
		ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(path, findings,
				fileData.getContent());

		// A second record for an equal path merges into the info already held in result, so result
		// gets no duplicate entry.
		if (resultsByPath.containsKey(path)) {
			LOGGER.warn(
					"Received multiple uploads for '{}' (Report path: {}). Same report uploaded twice or maybe the paths only differ in casing? Attempting to merge findings.",
					path, uploadedPath);
			resultsByPath.get(path).mergeFindings(externalFindings);
		} else {
			result.addInfo(externalFindings);
			resultsByPath.put(path, externalFindings);
		}
	}

	/**
	 * Creates findings from the findings contained in the given file data.
	 */
	private List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger,
			ExternalFindingFileData externalFindingFileData, String path) {
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			// A null entry is skipped with a warning. Any exception or AssertionError from
			// createFinding drops only that finding, so one incomplete finding, such as one
			// missing its type ID, does not fail the file.
			if (externalFindingData != null) {
				try {
					DetachedFinding finding = createFinding(path, externalFindingData, messageManger);
					findings.add(finding);
				} catch (Exception | AssertionError e) {
					LOGGER.error("Assertion error occurred for finding: {}", externalFindingData, e);
				}
			} else {
				LOGGER.warn("Unexpected external finding null.");
			}
		}
		// Logs at most ten untruncated examples, while the count may be higher.
		if (tooLongMessageCount > 0) {
			LOGGER.warn(
					"{} finding messages have been truncated as they exceeded the limit of 1000 characters! Examples are logged below.",
					tooLongMessageCount);
			tooLongMessageExamples.forEach(message -> LOGGER.warn("Too long message: {}", message));
		}
		return findings;
	}

	private DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
			ExternalAnalysisToolMessageManager messageManger) throws ReportParserException {
		checkTypeIdAndMessagePresent(externalFindingData);
		ElementLocation location;

		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			// If we have offsets, they take precedence over line numbers
			location = new TextRegionLocation(path, externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(), handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			location = new TextRegionLocation(path, -1, -1, externalFindingData.getStartLine(), endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path);
		} else {
			location = new ElementLocation(path);
		}
		return createFinding(externalFindingData, location, messageManger);
	}

	/**
	 * Creates a DetachedFinding according to the parameters.
	 */
	private DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location,
			ExternalAnalysisToolMessageManager messageManger) {
		String message = externalFindingData.getMessage();

		// A message over 1000 characters is counted and, while fewer than ten examples exist, kept
		// in full. It is then replaced by its truncated form, so a 1500-char message is stored as
		// truncateWithEllipsis output of length limit 1000.
		if (message.length() > 1000) {
			if (tooLongMessageExamples.size() < MAX_TOO_LONG_MESSAGE_EXAMPLES) {
				tooLongMessageExamples.add(message);
			}
			tooLongMessageCount++;

			message = StringUtils.truncateWithEllipsis(message, 1000);
		}

		return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
				message, location, externalFindingData.getAssessment(), externalFindingData.getProperties());
	}

	/**
	 * Throws an error if the given finding data has no finding type ID and/or no
	 * message. Both are required to be present.
	 */
	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws ReportParserException {
		// A missing or empty type ID or message throws; getFindings catches this and drops only
		// that finding.
		if (StringUtils.isEmpty(externalFindingData.getFindingTypeId()) || StringUtils
				.isEmpty(externalFindingData.getMessage())) {
			throw new ReportParserException("Finding data is not complete: " + externalFindingData);
		}
	}

	/** Converts a null line number to the line number 0. */
	private static int handleNull(Integer line) {
		// Used only for offset-based regions, where an absent line is passed as 0.
		if (line == null) {
			return 0;
		}
		return line;
	}
}
