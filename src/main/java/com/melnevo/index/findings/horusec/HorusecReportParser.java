package com.melnevo.index.findings.horusec;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jetbrains.annotations.Contract;

/**
 * Parses the Horusec report (JSON) that is produced from every analysis.
 */
class HorusecReportParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Pattern to extract the short message from a full Horusec finding message.
	 *
	 * <p>
	 *     Example:
	 * </p>
	 *
	 * <pre>
	 * Line: 32
	 * Column: 14
	 * Possible vulnerability detected:  * Possible vulnerability detected: Returning markup containing unescaped C# user input is an XSS risk.Please refer to the owasp<a>https://owasp.org/www-community/attacks/xss/</a>
	 * Possible vulnerability detected:  * Possible vulnerability detected: If a user enters malicious javascript code into the field and the backend code writes this to the HTML response, this can lead to an XSS vulnerability.-------------------------------------------------
	 * -------------------------------------------------
	 * 0: return MarkupBuilder.RawHtml(Helper.ToHtml(builder));
	 * </pre>
	 * <p>
	 * Capture group 1 would capture:
	 * </p>
	 * <pre>
	 * Returning markup containing unescaped C# user input is an XSS risk.Please refer to the owasp<a>https://owasp.org/www-community/attacks/xss/</a>
	 * </pre>
	 */
	private static final Pattern FINDING_SHORT_MESSAGE_PATTERN = Pattern.compile(".*?\\s+\\*\\s+Possible vulnerability detected:\\s+(.+?)\n");

	/**
	 * Field names map to the keys of one "vulnerabilities" object in the report. line and column
	 * are primitives, so a missing key deserializes as 0, not null.
	 */
	public record ReportFinding(@JsonProperty("rule_id") String checkId,
								@JsonProperty("file") String file,
								@JsonProperty("line") int line,
								@JsonProperty("column") int column,
								@JsonProperty("confidence") String confidence,
								@JsonProperty("severity") String severity,
								@JsonProperty("code") String code,
								@JsonProperty("details") String message) {
		@JsonProperty("rule_id")
		@Override
		public String checkId() {
			return checkId;
		}

		@JsonProperty("file")
		@Override
		public String file() {
			return file;
		}

		@JsonProperty("line")
		@Override
		public int line() {
			return line;
		}

		@JsonProperty("column")
		@Override
		public int column() {
			return column;
		}

		@JsonProperty("confidence")
		@Override
		public String confidence() {
			return confidence;
		}

		@JsonProperty("severity")
		@Override
		public String severity() {
			return severity;
		}

		@JsonProperty("code")
		@Override
		public String code() {
			return code;
		}

		@JsonProperty("details")
		@Override
		public String message() {
			return message;
		}
	}

	@Contract("_ -> new")
	private static @NonNull ReportFinding postprocessFinding(@NonNull ReportFinding rawFinding) {
		// confidence and severity are lowercased and so must be present in the report; a null
		// value throws NullPointerException here, which the JsonProcessingException handler in
		// extractFindingsJson does not catch.
		return new ReportFinding(
				rawFinding.checkId(),
				rawFinding.file(),
				rawFinding.line(),
				rawFinding.column(),
				rawFinding.confidence().toLowerCase(), // normalize for case insensitivity
				rawFinding.severity().toLowerCase(), // normalize for case insensitivity
				rawFinding.code(),
				postprocessFindingMessage(rawFinding.message())
		);
	}

	private static @NonNull String postprocessFindingMessage(@NonNull String rawMessage) {
		Matcher matcher = FINDING_SHORT_MESSAGE_PATTERN.matcher(rawMessage);
		// A blank capture counts as no match, so the full raw message is kept rather than an empty
		// short message. Only the first match is used. The pattern needs a terminating newline
		// after the text, so a message ending without one falls back to the raw text.
		if (matcher.find() && !StringUtils.isBlank(matcher.group(1))) {
			return matcher.group(1);
		}

		LOGGER.warn("Could not extract short message from: '{}'", rawMessage);
		return rawMessage;
	}

	/**
	 * Parses the Horusec findings JSON report and converts it to a list of {@link ReportFinding}. The passed JSON is
	 * the Horusec report loaded from disk.
	 *
	 * @param analysisReportJson The content of the Horusec JSON report.
	 */
	public static @NonNull List<ReportFinding> parseAnalysisReportJson(@NonNull String analysisReportJson) throws JsonSerializationException, IOException {
		// A blank report is treated as a Horusec failure, not as zero findings, because a run with
		// no findings skips reading the report entirely.
		if (StringUtils.isBlank(analysisReportJson)) {
			throw new IOException("The Horusec report was empty. This indicates a Horusec error.");
		}

		JsonNode reportRoot = JsonUtils.getObjectMapper().readTree(analysisReportJson);

		// Warn if status is not success
		if (!reportRoot.path("status").asText().equalsIgnoreCase("success")) {
			LOGGER.warn("Horusec report indicates that the analysis did not complete successfully. " +
					"Trying to continue report parsing.");
		}

		// Warn if report contains errors
		if (!reportRoot.path("errors").isEmpty()) {
			LOGGER.warn("Horusec report contains error records: {}", reportRoot.path("errors"));
		}

		var vulnerabilitiesRoot = reportRoot.path("analysisVulnerabilities");
		// A missing key gives a missing node, which is empty, so absent, empty and non-array
		// values all return an empty list instead of failing.
		if (vulnerabilitiesRoot.isEmpty() || !vulnerabilitiesRoot.isArray()) {
			LOGGER.warn("Horusec report contains no findings.");
			return Collections.emptyList();
		}

		return extractFindingsJson(vulnerabilitiesRoot);
	}

	private static @NonNull List<ReportFinding> extractFindingsJson(@NonNull JsonNode vulnerabilitiesRoot) {
		// Capacity is the number of entries; skipped entries only leave it unused.
		List<ReportFinding> findings = new ArrayList<>(vulnerabilitiesRoot.size());

		for (JsonNode item : vulnerabilitiesRoot) {
			// Entries without a "vulnerabilities" object are skipped one by one, so one bad entry
			// does not drop the whole report.
			JsonNode findingNode = item.get("vulnerabilities");
			if (findingNode == null) {
				LOGGER.error("Incomplete report entry. Skipping: '{}'", item);
				continue;
			}
			try {
				ReportFinding reportFinding = JsonUtils.getObjectMapper()
						.treeToValue(findingNode, ReportFinding.class);

				findings.add(postprocessFinding(reportFinding));
			} catch (JsonProcessingException e) {
				LOGGER.error("Could not parse finding in report. Skipping finding: '{}'", findingNode, e);
			}
		}

		return findings;
	}
}
