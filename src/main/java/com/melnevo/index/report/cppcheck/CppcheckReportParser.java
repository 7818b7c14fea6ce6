/*
 * Turns Cppcheck XML reports into findings in two steps. First, parseStringReportInternal
 * deserializes the report and fetches the message manager. Later, collectFindings walks every
 * error and needs that parse to have run first. An error is skipped if it has no primary location,
 * if its file does not resolve to a project path, or if the message manager does not know its
 * rule. Otherwise the finding gets a line location plus any secondary locations whose files
 * resolve.
 */
package com.melnevo.index.report.cppcheck;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.configuration.tools.message.CppcheckReportMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Parses Cppcheck reports and collects the findings.
 */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by parsing and read by collectFindings. It is null until a report has been parsed.
	 */
	private CppcheckResults results;

	/**
	 * Supplies the known rules, group names and category used when findings are created.
	 */
	private CppcheckReportMessageManager messageManager;

	@Override
	public void parseStringReportInternal(String report,
										  @Nullable String reportPath) throws ReportParserException {
		try {
			results = XmlSerializationUtils.deserializeFromXML(report,
					CppcheckResults.class);

			messageManager = CppcheckReportMessageManager.getInstance();
		} catch (IOException e) {
			// XML failures and message manager configuration failures are both reported to callers
			// as ReportParserException.
			throw new ReportParserException("Error when parsing report.", e);
		} catch (ProjectConfigurationException exception) {
			throw new ReportParserException(
					"Problem occured when configuring message manager: " + exception.getMessage(), exception);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Guards against collecting before parsing has filled the results.
		CCSMAssert.isNotNull(results);
		for (CppcheckError error : results.getErrors()) {
			addFindingFor(error);
		}
	}

	/** Creates and adds a Cppcheck {@link DetachedFinding} for the given error. */
	private void addFindingFor(CppcheckError error) throws StorageException {
		CppcheckLocation primaryLocation = error.getPrimaryLocation();
		if (primaryLocation == null) {
			LOGGER.warn("No location provided for Cppcheck error with id '" + error.getId() + "'.");
			return;
		}
		Optional<String> pathInMelnevo = resolvePath(primaryLocation.getFile());

		String ruleId = error.getId();
		// Errors in files outside the project are dropped without a warning. Unknown rules, by
		// contrast, are logged.
		if (!pathInMelnevo.isPresent()) {
			return;
		}
		// The finding's group name comes from the message manager, so the rule must be known to
		// it.
		if (!messageManager.hasRule(ruleId)) {
			LOGGER.warn("Unknown rule with id '" + ruleId + "' in uploaded Cppcheck report.");
			return;
		}

		addFindingForPath(pathInMelnevo.get(), createFinding(ruleId, error.getMessage(),
				pathInMelnevo.get(), primaryLocation, error.getSecondaryLocations()));
	}

	/**
	 * Creates a detached finding with the given parameters. The finding group name and category are taken from the
	 * message manager.
	 */
	public DetachedFinding createFinding(String ruleId, String message, String pathInMelnevo,
										 CppcheckLocation primaryLocation, List<CppcheckLocation> secondaryLocations) throws StorageException {
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), message, createLineLocation(pathInMelnevo, primaryLocation.getLine()));

		for (CppcheckLocation secondaryLocation : secondaryLocations) {
			// A secondary location in a file that does not resolve is left out, but the finding
			// itself is still created.
			Optional<String> secondaryFileInMelnevo = resolvePath(secondaryLocation.getFile());
			if (!secondaryFileInMelnevo.isPresent()) {
				continue;
			}
			finding.addSecondaryLocation(
					createLineLocation(secondaryFileInMelnevo.get(), secondaryLocation.getLine()));
		}

		return finding;
	}

}
