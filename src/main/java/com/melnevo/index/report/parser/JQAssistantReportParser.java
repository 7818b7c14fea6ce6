/*
 * Turns a jQAssistant XML report into findings. Parsing first loads the jQAssistant options,
 * decides whether the repository prefix applies and picks a file for findings that have no usable
 * location; then it deserializes the XML and walks the report's constraints and concepts. Token
 * elements for every referenced path are fetched in one batch, so each row's code scope can select
 * the per-scope warning and failure toggles. Each row whose status is a warning or failure becomes
 * a finding on its own file, on a line range, or on the global findings file, and is added
 * directly instead of through collectFindings.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.configuration.tools.JQAssistantConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Parser for results from a jQAssistant scan.
 */
public class JQAssistantReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name finding group for the findings extracted from jQAssistant. */
	public static final String JQASSISTANT_GROUP_NAME = "Architecture Guidelines";
	/**
	 * Finding groups chosen by resolveFindingGroup from the row status and passed as the first
	 * DetachedFinding argument: this one for warnings, the next for failures.
	 */
	private static final String WARNING_GROUP_NAME = "jqassistant.warning";
	private static final String FAILURE_GROUP_NAME = "jqassistant.failure";

	/**
	 * Property key carrying the element ID; it is added to every finding, for concepts as well as
	 * constraints, and gets the same " [important]" suffix as the row properties.
	 */
	private static final String CONSTRAINT_ID_FINDING_PROPERTY = "jQAssistant Constraint ID";

	/**
	 * File that receives findings without a usable location; it stays null when no configured
	 * candidate matched, and such findings are then dropped.
	 */
	private String fileForGlobalFindings = null;

	/**
	 * Loaded in prepareReportParsing, so it must be set before processReport reads the per-scope
	 * toggles.
	 */
	private JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions = null;

	@Override
	protected void collectFindings() throws StorageException {
		// Not used, because the `parseStringReportInternal` directly adds findings
	}

	@Override
	protected void parseStringReportInternal(String report, String reportPath) throws ReportParserException {
		try {
			prepareReportParsing();
			processReport(XmlSerializationUtils.deserializeFromXML(report, JQAssistantReport.class));
		} catch (IOException | StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Removes {@link JQAssistantReportParser#repository} in case it is not needed and prepares {@link #fileForGlobalFindings}.
	 */
	private void prepareReportParsing() throws StorageException {
		jqAssistantOptions = projectMetaIndex.getValue(JQAssistantConfiguration.JQAssistantOptions.class);
		// With a single repository connector the paths carry no repository prefix, so clearing
		// repository keeps it out of the candidate paths, the external IDs and the
		// foreign-repository check.
		if (repositoryParameterShouldBeIgnored()) {
			repository = null;
		}

		LOGGER.debug("JQAssistant repository parameter: {}", repository);

		List<String> globalFindingsFiles = jqAssistantOptions.globalFindingsFiles();
		if (globalFindingsFiles == null || globalFindingsFiles.isEmpty()) {
			LOGGER.warn("No file for attaching global jQAssistant findings specified in analysis profile. Global findings will be ignored.");
			return;
		}

		// The first candidate whose best lookup path equals the candidate itself wins; a merely
		// similar best match is rejected. Example: with repository "core", candidate
		// "docs/arch.md" becomes "core/docs/arch.md" and is taken only if the lookup returns
		// exactly that path.
		for (String globalFindingsFileCandidate : globalFindingsFiles) {
			if (repository != null) {
				globalFindingsFileCandidate = repository + "/" + globalFindingsFileCandidate;
			}

			Optional<String> lookupPath =
					matchingPathsLookup.lookupBestPath(globalFindingsFileCandidate, PathLookupOptions.defaults());
			if (lookupPath.isPresent() && lookupPath.get().equals(globalFindingsFileCandidate)) {
				fileForGlobalFindings = globalFindingsFileCandidate;
				break;
			}
		}

		if (fileForGlobalFindings == null) {
			LOGGER.warn("No matching file found for assigning global findings. Global findings will be ignored.");
		}

		LOGGER.debug("JQAssistant report file: {}", fileForGlobalFindings);
	}

	/**
	 * The repository string is needed to create the finding paths when the scanned repository is part of the upload path
	 * of the report file. This is not the case for single-repository projects.
	 */
	private boolean repositoryParameterShouldBeIgnored() throws StorageException {
		String optionName = "Prepend Connector Identifier";
		List<ConnectorConfiguration> repositoryConnectors = ConnectorUtils.getRepositoryConnectors(projectMetaIndex);
		// True only for exactly one connector whose option value is not ENABLED. With zero, two or
		// more connectors the repository is kept, and a single connector with the option set to
		// ENABLED also returns false.
		return repositoryConnectors.size() == 1 && !Objects.equals(
				repositoryConnectors.getFirst().getOptionValue(optionName),
				AutoToggleOption.ENABLED.name()
		);
	}

	private void processReport(JQAssistantReport report) throws StorageException {
		JQAssistantReport.JQAssistantElements constraintsAndElements = report.getElements();
		Set<JQAssistantReport.Element> constraints = constraintsAndElements.constraints();
		Set<JQAssistantReport.Element> concepts = constraintsAndElements.concepts();

		// One batched lookup covers the paths of both constraints and concepts, instead of one
		// cache query per row.
		Map<String, TokenElementInfo> tokenElementsByPath =
				getAllTokenElementsForReport(CollectionUtils.unionSet(constraints, concepts));

		for (JQAssistantReport.Element constraint : constraints) {
			addFindings(constraint, tokenElementsByPath, jqAssistantOptions.warningsEnabledForConstraints(),
					jqAssistantOptions.failuresEnabledForConstraints());
		}
		for (JQAssistantReport.Element concept : concepts) {
			addFindings(concept, tokenElementsByPath, jqAssistantOptions.warningsEnabledForConcepts(),
					jqAssistantOptions.failuresEnabledForConcepts());
		}
	}

	private Map<String, TokenElementInfo> getAllTokenElementsForReport(
			Collection<JQAssistantReport.Element> elements) throws StorageException {
		List<String> uniformPaths = new ArrayList<>();
		for (JQAssistantReport.Element element : elements) {
			// Only the source in the primary column is read, the same one addFindings uses; rows
			// without it add no path.
			for (JQAssistantReport.Row row : element.getResult().getRows()) {
				JQAssistantReport.Source source = row.getSource(element.getResult().getPrimaryColumnIndex());
				if (source == null) {
					continue;
				}
				resolvePath(source.getFileName()).ifPresent(uniformPaths::add);
			}
		}
		// The global file is included so findings moved there still get its code scope.
		if (fileForGlobalFindings != null) {
			uniformPaths.add(fileForGlobalFindings);
		}

		return tokenElementIndexCache.getValuesByKeys(uniformPaths);
	}

	private void addFindings(
			JQAssistantReport.Element element, Map<String, TokenElementInfo> tokenElementsByPath,
			CodeScopeAware<Boolean> warningsEnabled, CodeScopeAware<Boolean> failuresEnabled
	) throws StorageException {
		for (JQAssistantReport.Row row : element.getResult().getRows()) {
			JQAssistantReport.Status status = getStatusForFindingCreation(element, row);
			// Rows that have neither a row status nor an element status, or whose status is not a
			// warning or failure, create no finding.
			if (status == null || !status.isWarningOrFailure()) {
				continue;
			}

			int primaryColumnIndex = element.getResult().getPrimaryColumnIndex();
			JQAssistantReport.Source source = row.getSource(primaryColumnIndex);
			String findingDebugIdentifier = row.getKey() != null ? row.getKey() : element.getDescription();
			ElementLocation location = getElementLocationFromSource(source, findingDebugIdentifier);
			// A null location means the row needed the global file and none is set, so the row is
			// dropped.
			if (location == null) {
				continue;
			}

			// Paths without a token element fall back to the default scope when reading the
			// toggles.
			CodeScopeName codeScope = CodeScopeAware.DEFAULT_CODE_SCOPE;
			TokenElementInfo tokenElementInfo = tokenElementsByPath.get(location.getUniformPath());
			if (tokenElementInfo != null) {
				codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
			}

			Optional<String> findingGroup =
					resolveFindingGroup(status, warningsEnabled.getValue(codeScope), failuresEnabled.getValue(codeScope));
			if (findingGroup.isEmpty()) {
				// this check has been deactivated for the current code scope
				continue;
			}

			DetachedFinding finding =
					new DetachedFinding(findingGroup.get(), JQASSISTANT_GROUP_NAME, element.getDescription(), location);
			createFindingProperties(finding, element, row);
			addFindingForPath(location.getUniformPath(), finding);
		}
	}

	/**
	 * The row's own status should have higher priority than the element's status. Otherwise, we will unexpectedly see
	 * successes, because the element's status is SUCCESS.
	 */
	private static JQAssistantReport.@Nullable Status getStatusForFindingCreation(JQAssistantReport.Element element, JQAssistantReport.Row row) {
		JQAssistantReport.Status rowStatus = row.getStatus();
		if (rowStatus != null) {
			return rowStatus;
		}
		return element.getStatus();
	}

	private static Optional<String> resolveFindingGroup(
			JQAssistantReport.Status status, boolean warningsEnabled, boolean failuresEnabled
	) {
		// Failure is checked first. A failure with failures disabled yields the warning group only
		// if the status also reports isWarning and warnings are enabled; otherwise the result is
		// empty and the row is skipped.
		if (status.isFailure() && failuresEnabled) {
			return Optional.of(FAILURE_GROUP_NAME);
		}

		if (status.isWarning() && warningsEnabled) {
			return Optional.of(WARNING_GROUP_NAME);
		}

		return Optional.empty();
	}

	private void createFindingProperties(DetachedFinding finding, JQAssistantReport.Element element, JQAssistantReport.Row row) {
		Map<String, String> properties = row.getProperties();
		// The element ID is put into the map returned by the row, then every entry, including it,
		// is set on the finding with a suffix; for example a property "Type" becomes "Type
		// [important]".
		properties.put(CONSTRAINT_ID_FINDING_PROPERTY, element.getId());
		properties.forEach((name, value) -> finding.setProperty(name + " [important]", value));

		if (row.getKey() != null) {
			finding.setProperty("external-id", buildExternalId(row.getKey()));
		}
		setExternalExclusionProperties(finding, row);
	}

	private static void setExternalExclusionProperties(DetachedFinding finding, JQAssistantReport.Row row) {
		// The false-positive flag is always false; toleration depends only on whether the row has
		// a hidden element, and the message is set only when a reason is given.
		finding.setProperty("Marked as False Positive externally", false);

		JQAssistantReport.Hidden hidden = row.getHidden();
		finding.setProperty("Tolerated Externally", hidden != null);
		if (hidden == null) {
			return;
		}

		String suppressionReason = hidden.getSuppressionReason();
		if (suppressionReason != null) {
			finding.setProperty("External Toleration Message", suppressionReason);
		}
	}

	/**
	 * The repository prefix is added only while one is kept; for example, repository "core" and
	 * key "k1" give "core#k1".
	 */
	private String buildExternalId(String rowKey) {
		if (repository == null) {
			return rowKey;
		}
		return repository + "#" + rowKey;
	}

	private @Nullable ElementLocation getElementLocationFromSource(
			JQAssistantReport.@Nullable Source source,
			String findingDebugIdentifier
	) throws StorageException {
		// Three cases go to the global findings file: no source or no file name, a name that
		// resolves to no uniform path, and a path from another repository.
		Optional<String> fileName = Optional.ofNullable(source).map(JQAssistantReport.Source::getFileName);
		if (fileName.isEmpty()) {
			LOGGER.debug("Create finding for global finding file because finding has no file name: {}", findingDebugIdentifier);
			return createLocationForGlobalFinding();
		}

		Optional<String> uniformPath = resolvePath(fileName.get());
		if (uniformPath.isEmpty()) {
			LOGGER.debug("Create finding for global finding file because uniform path could not be found: {}",
					fileName.get());
			return createLocationForGlobalFinding();
		}
		if (isPathOfDifferentRepo(uniformPath.get())) {
			LOGGER.debug("Create finding for global finding file because matched file is from a different repository: {}",
					uniformPath.get());
			return createLocationForGlobalFinding();
		}

		// Source is non-null here because a file name was found. A line range is used only when
		// both lines are given; otherwise the finding covers the whole file.
		if (source.getStartLine() != null && source.getEndLine() != null) {
			return createLineLocation(uniformPath.get(), Integer.parseInt(source.getStartLine()),
					Integer.parseInt(source.getEndLine()));

		}
		return new ElementLocation(uniformPath.get());
	}

	private boolean isPathOfDifferentRepo(String uniformPath) {
		// With repository "core", "core/src/A.java" is in the repository and "lib/src/A.java" is
		// not; without a repository no path counts as foreign.
		return repository != null && !uniformPath.startsWith(repository + "/");
	}

	private @Nullable ElementLocation createLocationForGlobalFinding() {
		// Returns null when no global file was chosen, which makes addFindings skip the row.
		if (fileForGlobalFindings != null) {
			return new ElementLocation(fileForGlobalFindings);
		}
		return null;
	}
}
