package com.melnevo.index.external.input;

import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Processes a <code>DetachedFinding</code>, correcting offsets and removing timestamps. Saving those steps in an
 * <code>IFindingAdjuster</code> allows us to lazily invoke this processing only when we create the persistent
 * <code>IndexFindings</code>.
 */
public class FindingLocationAdjuster {

	private final SimulinkFindingLocationAdjuster simulinkFindingLocationAdjuster;

	public FindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
		simulinkFindingLocationAdjuster =
				new SimulinkFindingLocationAdjuster(simulinkModelInfoIndex);
	}

	/**
	 * The returned adjuster does no work until it is invoked, so this processing happens only when
	 * index findings are built.
	 */
	public ExternalAnalysisImportInfo.IFindingAdjuster createFindingsAdjuster(String importedContent,
			CodeScopeName codeScopeName, LocationAdjuster adjuster) {
		return findings -> {
			List<DetachedFinding> adjustedFindings = IndexFindingUtils.adjustFindingLocations(adjuster,
					fillInMissingOffsets(findings, importedContent), DetachedFinding::new);

			// Simulink correction runs after the generic adjustment and so works on locations that
			// are already adjusted.
			adjustedFindings = simulinkFindingLocationAdjuster.correctSimulinkLocations(adjustedFindings);
			List<IndexFinding> indexFindings = removeFindingTimestamps(adjustedFindings);
			// Every finding gets the code scope that the upload belongs to.
			indexFindings.forEach(f -> f.setCodeScopeName(codeScopeName));
			return indexFindings;
		};
	}

	private static List<IndexFinding> removeFindingTimestamps(List<DetachedFinding> adjustedFindings) {
		// The timestamp is set to 0 for every finding, so the upload time never reaches the stored
		// findings.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0L));
	}

	/**
	 * If a finding has only line offsets, but no start / end offset, add the corresponding offsets to the location.
	 * This will make sure that:
	 * <ul>
	 * <li>subsequent use of the finding does not rely on lines
	 * <li>the original line offsets in the uploaded data are kept and unmodified.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		// Built lazily from the content, and only when some finding is missing offsets.
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			// Only text regions carry lines or offsets, so other location types pass through
			// unchanged.
			if (!(finding.getLocation() instanceof TextRegionLocation location)) {
				continue;
			}

			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// If a start or end line is not in the content, offsets cannot be computed and the
			// finding is reduced to a whole-file location.
			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(new ElementLocation(location.getUniformPath()));
				continue;
			}

			finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
			// Statement path elements are filled in only for findings whose own lines were valid.
			convertStatementPathOffsets(finding, converter, content);
		}
		// The findings are changed in place, and the same list is returned.
		return findings;
	}

	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter,
			String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			TextRegionLocation pathElementLocation = pathElement.getLocation();
			pathElement
					.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content));
		}
	}
}
