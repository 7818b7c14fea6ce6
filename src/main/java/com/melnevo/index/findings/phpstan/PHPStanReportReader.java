package com.melnevo.index.findings.phpstan;

import java.nio.file.Path;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.PHPStanConfiguration;
import com.melnevo.index.findings.FindingReportAnalyzerBase;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Converts a {@link PHPStanReport} (with paths relative to the analysis directory) into findings. The group of a
 * finding is the identifier of the PHPStan rule (e.g. "argument.type"); the tip, if any, is appended to the message.
 */
public class PHPStanReportReader extends FindingReportAnalyzerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public PHPStanReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/** Parses the report into findings by uniform path. Errors not related to a file are logged. */
	public ListMap<String, IndexFinding> parseReport(PHPStanReport report) throws StorageException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (String error : report.errors()) {
			LOGGER.warn("PHPStan reported an error: {}", error);
		}
		for (Map.Entry<Path, PHPStanReport.FileErrors> fileEntry : report.fileErrors().entrySet()) {
			String reportedPath = fileEntry.getKey().toString();
			String uniformPath = resolveUniformPath(reportedPath);
			if (uniformPath == null) {
				uniformPath = normalizeReportPath(reportedPath);
			}
			for (PHPStanReport.FileErrors.FileError error : fileEntry.getValue().errors()) {
				String identifier = StringUtils.isEmpty(error.identifier()) ? "phpstan" : error.identifier();
				String message = error.message();
				if (!StringUtils.isEmpty(error.tip())) {
					message += "\n\n" + error.tip();
				}
				int line = Math.max(1, error.line());
				IndexFinding finding = new IndexFinding(identifier, PHPStanConfiguration.FINDING_CATEGORY, message,
						new TextRegionLocation(uniformPath, -1, -1, line, line));
				IndexFindingUtils.setGuidelineMapping(finding, identifier, ELanguage.PHP);
				findings.add(uniformPath, finding);
			}
		}
		return findings;
	}
}
