package com.melnevo.index.report.parser.sonarqube;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.index.upload.sonarqube.data.SonarqubeRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Parses Sonarqube reports (in JSON format) into TCS resources with their respective rule and identifier.
 */
public class SonarqubeReportParser extends OffsetConvertingFindingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String SONARQUBE_CATEGORY = "SonarQube";

	private static final ObjectMapper OBJECT_MAPPER = new JsonMapper();

	/** Maps rule id to {@link SonarqubeRule}s. */
	private Map<String, IExternalToolRule> rulesById;

	/** Maps rule key to {@link SonarqubeRuleDetails} (rule metadata from "rules" section). */
	private Map<String, SonarqubeRuleDetails> ruleDetailsById;

	@Override
	public void resetState() {
		super.resetState();
		// Both maps are rebuilt per report so rules and details from a previous parse do not leak
		// into the next.
		rulesById = new HashMap<>();
		ruleDetailsById = new HashMap<>();
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		if (StringUtils.isEmpty(report)) {
			LOGGER.info("Empty SonarQube report \"{}\"", reportPath);
			return;
		}
		try {
			parseJsonReport(report);
		} catch (IOException | JacksonException e) {
			throw new ReportParserException("Error parsing SonarQube report", e);
		} catch (OutOfMemoryError e) {
			throw new ReportParserException(
					"Out of memory parsing large SonarQube report. Consider increasing heap size or splitting the report.",
					e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// No additional processing needed
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.SONARQUBE, analysisProfiles, projectId);
	}

	@Override
	public Collection<IExternalToolRule> getRules() {
		return rulesById.values();
	}

	@Override
	public EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.SONARQUBE;
	}

	/**
	 * Parses the JSON report using Jackson streaming parser.
	 * This approach is memory efficient for large reports by processing data incrementally.
	 */
	private void parseJsonReport(String report) throws IOException {
		// The whole token stream is scanned, so "rules" and "issues" are found at any nesting
		// depth and in either order. If "issues" comes before "rules", rules created for those
		// issues get no details, because a rule is built once on first use.
		try (JsonParser parser = OBJECT_MAPPER.createParser(report)) {
			// Parse tokens one by one to find the structure
			while (parser.nextToken() != null) {
				String fieldName = parser.currentName();

				if ("rules".equals(fieldName)) {
					parseRulesArray(parser);
				} else if ("issues".equals(fieldName)) {
					parseIssuesArray(parser);
				}
			}
		} catch (StorageException e) {
			// Storage failures from finding creation are wrapped so the caller sees one exception
			// type for parse failures.
			throw new IOException("Storage error during JSON parsing", e);
		}
	}

	/**
	 * Parses the "rules" array and populates {@link #ruleDetailsById}.
	 */
	private void parseRulesArray(JsonParser parser) throws IOException, StorageException {
		// Moves from the field name to its value; anything other than an array is skipped and
		// scanning continues with the next token.
		parser.nextToken();
		if (parser.currentToken() != JsonToken.START_ARRAY) {
			return;
		}
		// Stops at the first element that is not an object, including the closing bracket of the
		// array.
		while (parser.nextToken() == JsonToken.START_OBJECT) {
			SonarqubeRuleDetails ruleDetails = parser.readValueAs(SonarqubeRuleDetails.class);
			if (ruleDetails != null && ruleDetails.key() != null) {
				ruleDetailsById.put(ruleDetails.key(), ruleDetails);
			}
		}
	}

	/**
	 * Parses the "issues" array and creates findings from the issues.
	 */
	private void parseIssuesArray(JsonParser parser) throws IOException, StorageException {
		parser.nextToken();
		if (parser.currentToken() != JsonToken.START_ARRAY) {
			return;
		}
		while (parser.nextToken() == JsonToken.START_OBJECT) {
			SonarqubeIssueData issueData = parser.readValueAs(SonarqubeIssueData.class);
			if (shouldProcessIssue(issueData) && !isClosedIssue(issueData)) {
				createFindingFromIssueData(issueData);
			}
		}
	}

	/**
	 * Checks if an issue should be processed based on basic criteria.
	 */
	private static boolean shouldProcessIssue(@Nullable SonarqubeIssueData data) {
		// Issues without a component, a message or a positive line are dropped, since the
		// line-only fallback location needs a line of at least 1.
		return data != null && !StringUtils.isEmpty(data.component()) && data.line() > 0
				&& !StringUtils.isEmpty(data.message());
	}

	/**
	 * Checks if an issue is in CLOSED status and should be skipped.
	 */
	private static boolean isClosedIssue(SonarqubeIssueData data) {
		return "CLOSED".equals(data.status());
	}

	/**
	 * Creates a finding from SonarQube issue data.
	 */
	private void createFindingFromIssueData(SonarqubeIssueData data) throws StorageException {
		String filePath = extractFilePathFromComponent(data.component());
		Optional<String> uniformPath = resolvePath(filePath);
		// Issues whose file cannot be resolved to a uniform path produce no finding and no rule.
		if (uniformPath.isEmpty()) {
			return;
		}

		SonarqubeRule rule = getOrCreateRule(data);

		TextRegionLocation location = createLocationFromTextRange(uniformPath.get(), data);

		DetachedFinding finding = createFindingWithLocation(rule.getSonarqubeID(), rule.getId(), SONARQUBE_CATEGORY,
				data.message(), location);

		finding.setProperty("Severity", WordUtils.capitalizeFully(data.severity()));

		if (!StringUtils.isEmpty(data.effort())) {
			finding.setProperty("Effort", data.effort());
		}

		if (!StringUtils.isEmpty(data.cleanCodeAttribute())) {
			finding.setProperty("CleanCodeAttribute", WordUtils.capitalizeFully(data.cleanCodeAttribute()));
		}

		if (data.impacts() != null && !data.impacts().isEmpty()) {
			finding.setProperty("Impact",
					WordUtils.capitalizeFully(data.impacts().getFirst().softwareQuality()));
		}

		// Store SonarQube's own issue key
		finding.setProperty("IssueKey", data.key());

		// Only the exact issue status strings count; any other or missing status yields false for
		// both flags.
		boolean isFalsePositive = "FALSE_POSITIVE".equals(data.issueStatus());
		finding.setProperty("Marked as False Positive externally", isFalsePositive);

		boolean isTolerated = "ACCEPTED".equals(data.issueStatus());
		finding.setProperty("Tolerated Externally", isTolerated);

		addFindingForPath(uniformPath.get(), finding);
	}

	private TextRegionLocation createLocationFromTextRange(String uniformPath, SonarqubeIssueData data)
			throws StorageException {
		if (data.textRange() != null) {
			SonarqubeIssueData.TextRange textRange = data.textRange();
			// SonarQube uses 0-based column offsets, Melnevo uses 1-based columns
			int startColumn = textRange.startOffset() + 1;
			int endColumn = textRange.endOffset() + 1;

			Optional<TextRegionLocation> location = createTextRegionLocation(uniformPath, textRange.startLine(),
					startColumn, textRange.endLine(), endColumn);
			if (location.isPresent()) {
				return location.get();
			}
			// When offsets cannot be converted, the finding still lands on the issue's primary
			// line.
			LOGGER.debug("Failed to convert offsets for {} at lines {}-{}, falling back to line-only location",
					uniformPath, textRange.startLine(), textRange.endLine());
		}

		return createLineLocation(uniformPath, data.line(), data.line());
	}

	/**
	 * Extracts the file path from a SonarQube component key.
	 * The component key format is "project_key:path/to/file.java"
	 */
	private static String extractFilePathFromComponent(String component) {
		int colonIndex = component.indexOf(':');
		// A colon in the last position is not treated as a separator, so "proj:" is returned
		// unchanged rather than as an empty path.
		if (colonIndex >= 0 && colonIndex < component.length() - 1) {
			return component.substring(colonIndex + 1);
		}
		// If no colon found, return the component as is (might be just a path)
		return component;
	}

	/**
	 * Gets or creates a rule for the given issue data.
	 * Rule details from the "rules" section are used when available.
	 */
	private SonarqubeRule getOrCreateRule(SonarqubeIssueData data) {
		String ruleId = data.rule();
		// The first issue seen for a rule id decides the rule's data; later issues with the same
		// rule reuse it. Rule details are looked up only at that moment, so details parsed
		// afterwards are not applied.
		return (SonarqubeRule) rulesById.computeIfAbsent(ruleId, id -> {
			SonarqubeRuleDetails ruleDetails = ruleDetailsById.get(ruleId);
			return new SonarqubeRule(data, ruleDetails);
		});
	}
}
