/*
 * Parses a complete XCResult JSON document in one step and throws ReportParserException if it is
 * not valid JSON. It collects every node, at any depth, that has an "identifier" child and whose
 * "_type"."_name" is "ActionTestMetadata", and converts each one with testFromJsonNode. A node
 * missing its identifier, status or duration is logged and skipped. An unrecognized status string
 * aborts the whole parse with an exception. Durations are rounded to five decimal places with
 * DecimalFormat before they are reported.
 */
package com.melnevo.index.report.testexecution.xcresult;

import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Parses XCResult JSON reports.
 */
public class XCResultJsonReportParser extends TestReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		JsonNode jsonReport;
		try {
			// The report is a single JSON document, so any syntax error fails the whole report
			// rather than one entry.
			jsonReport = JsonUtils.deserializeFromJson(report);
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Unable to parse XCResult JSON report", e);
		}

		List<JsonNode> tests = findTestMetadataNodes(jsonReport);

		// An empty result only logs a warning; parsing still finishes normally, with no test
		// executions reported.
		if (tests.isEmpty()) {
			LOGGER.warn("Expected test execution report to contain at least one test not found in JSON report");
		}

		for (JsonNode test : tests) {
			TestExecution.Builder builder = testFromJsonNode(test);
			if (builder != null) {
				reportTestExecution(builder);
			}
		}
	}

	/**
	 * Finds all the nodes that store test metadata. Each test in the test run is
	 * represented by exactly one of these nodes.
	 */
	private static List<JsonNode> findTestMetadataNodes(JsonNode jsonReport) {
		// findParents returns every node, at any depth, that directly holds an "identifier" field;
		// the type filter then drops the other objects that also carry identifiers.
		return CollectionUtils.filter(jsonReport.findParents("identifier"),
				potentialTestNode -> hasNodeType(potentialTestNode, "ActionTestMetadata"));
	}

	/**
	 * Checks whether the provided node has a "_type" field whose "_name" value
	 * matches the provided type.
	 */
	private static boolean hasNodeType(JsonNode node, String type) {
		JsonNode typeNode = node.get("_type");
		// A node without "_type", or whose "_type" has no "_name", is treated as not matching.
		if (typeNode != null && typeNode.has("_name")) {
			return typeNode.get("_name").stringValue().equals(type);
		}
		return false;
	}

	/**
	 * Creates a {@link TestExecution.Builder} from the given node.
	 */
	public static TestExecution.@Nullable Builder testFromJsonNode(JsonNode jsonNode) throws ReportParserException {
		JsonNode identifierNode = jsonNode.get("identifier");
		JsonNode statusNode = jsonNode.get("testStatus");
		JsonNode durationNode = jsonNode.get("duration");

		// Returning null instead of throwing lets the caller skip this node and continue with the
		// remaining tests.
		if (identifierNode == null || statusNode == null || durationNode == null) {
			LOGGER.error("XCResult JSON file is missing required field(s).");
			return null;
		}

		// rounds the duration to at most 5 post-comma digits
		double duration = roundToXPostCommaDigits(durationNode.get("_value").asDouble(), 5);
		String identifier = identifierNode.get("_value").stringValue();
		// Each of the three fields wraps its actual content in a "_value" child.
		ETestExecutionResult result = getTestExecutionResultFromString(statusNode.get("_value").stringValue());

		return TestExecution.Builder.fromRelativePath(identifier).setResult(result).setDurationInSeconds(duration);
	}

	private static double roundToXPostCommaDigits(double value, int postCommaDigits) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// For five digits the pattern is "#.#####". Locale.US symbols force '.' as the decimal
		// separator, so Double.parseDouble can read the output under any default locale; for
		// example 0.1234567 formats to ".12346" and parses back as 0.12346.
		DecimalFormat df = new DecimalFormat("#." + "#".repeat(postCommaDigits), symbols);
		return Double.parseDouble(df.format(value));
	}

	private static ETestExecutionResult getTestExecutionResultFromString(String testResultString)
			throws ReportParserException {
		// Comparisons ignore case; "Expected Failure" is reported as PASSED, and "Mixed" below
		// becomes INCONCLUSIVE.
		if ("Success".equalsIgnoreCase(testResultString) || "Expected Failure".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.PASSED;
		}
		if ("Failure".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.FAILURE;
		}
		if ("Skipped".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.SKIPPED;
		}
		if ("Mixed".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.INCONCLUSIVE;
		}
		// The exception propagates out of parseStringReportInternal, so one unknown status stops
		// the whole report.
		throw new ReportParserException("Unexpected test status: " + testResultString);
	}
}
