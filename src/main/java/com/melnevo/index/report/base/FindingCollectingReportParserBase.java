package com.melnevo.index.report.base;

import com.melnevo.index.external.input.SimulinkFindingLocationAdjuster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of parsers of reports that contain findings. Subclasses create the findings in {@link #collectFindings()}
 * and add them by the uniform path of their file; every file with findings (or explicitly initialized) becomes one
 * {@link ExternalAnalysisImportInfoFindings}.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the finding property holding the tool's own ID of the rule of a finding. */
	public static final String RULE_ID_PROPERTY = "Rule ID";

	/** The findings by uniform path, in the order the paths were first seen. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new LinkedHashMap<>();

	@Override
	protected void resetState() {
		super.resetState();
		findingsByPath.clear();
	}

	/** Creates the findings of the parsed report and adds them with {@link #addFindingForPath}. */
	protected abstract void collectFindings() throws StorageException;

	/** Returns whether a report without any finding is expected (otherwise, a warning is logged for it). */
	protected boolean expectEmptyFindings() {
		return false;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		collectFindings();
		if (findingsByPath.isEmpty() && !expectEmptyFindings()) {
			LOGGER.warn("{} found no findings in the report.", getClass().getSimpleName());
		}
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		for (Map.Entry<String, List<DetachedFinding>> entry : findingsByPath.entrySet()) {
			infos.addInfo(new ExternalAnalysisImportInfoFindings(entry.getKey(), entry.getValue()));
		}
		return infos;
	}

	/**
	 * Makes sure the file gets an import info even if no finding is added for it, so that its former findings are
	 * replaced by none.
	 */
	protected void initializeFindingsListForPath(String uniformPath) {
		findingsByPath.computeIfAbsent(uniformPath, path -> new ArrayList<>());
	}

	/** Adds the finding to the file. Findings in Simulink models are moved to the model containing their block. */
	protected void addFindingForPath(String uniformPath, DetachedFinding finding) {
		if (simulinkModelInfoIndex != null) {
			new SimulinkFindingLocationAdjuster(simulinkModelInfoIndex).correctSimulinkLocations(List.of(finding));
			uniformPath = finding.getLocation().getUniformPath();
		}
		initializeFindingsListForPath(uniformPath);
		findingsByPath.get(uniformPath).add(finding);
	}

	/**
	 * Creates a finding of the given type on the given line of the file. The offsets of the line are filled in when
	 * the findings are stored.
	 */
	protected static DetachedFinding createLineFinding(int line, String uniformPath, String findingTypeId,
			String categoryName, String message) {
		int validLine = Math.max(1, line);
		return new DetachedFinding(findingTypeId, categoryName, message,
				new TextRegionLocation(uniformPath, -1, -1, validLine, validLine));
	}

	/** Creates a finding of the given type on the whole file. */
	protected static DetachedFinding createFileFinding(String uniformPath, String findingTypeId, String categoryName,
			String message) {
		return new DetachedFinding(findingTypeId, categoryName, message, new ElementLocation(uniformPath));
	}

	/**
	 * Creates a finding at the location. The group name is the finding type of the finding, the rule ID is the tool's
	 * own name of the rule and kept as {@value #RULE_ID_PROPERTY} property.
	 */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
			String message, ElementLocation location) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		finding.setProperty(RULE_ID_PROPERTY, ruleId);
		return finding;
	}

	/** Creates the location of the line of the file. */
	protected TextRegionLocation createLineLocation(String uniformPath, int line) throws StorageException {
		return createLineLocation(uniformPath, line, line);
	}

	/**
	 * Creates the location of the lines of the file, without offsets (they are filled in when the findings are
	 * stored). Unless the check is disabled, lines beyond the end of the file are moved to its last line.
	 */
	protected TextRegionLocation createLineLocation(String uniformPath, int startLine, int endLine)
			throws StorageException {
		int start = Math.max(1, startLine);
		int end = Math.max(start, endLine);
		if (!disableImplausibleLinesCheck && tokenElementLineInfoIndex != null) {
			Optional<Integer> lineCount = tokenElementLineInfoIndex.getLineCount(uniformPath);
			if (lineCount.isPresent() && end > lineCount.get()) {
				LOGGER.debug("Lines {}-{} of {} are beyond its {} lines", startLine, endLine, uniformPath,
						lineCount.get());
				end = Math.max(1, lineCount.get());
				start = Math.min(start, end);
			}
		}
		return new TextRegionLocation(uniformPath, -1, -1, start, end);
	}
}
