package com.melnevo.index.report.testexecution.xcresult;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.reportparser.parser.ReportParserException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

public record XCResultJsonTestResult(
		/**
		 * The name of the test class this result belonged to as specified in the XCResult file.
		 */
		String className,
		/**
		 * The raw identifier of the test, i.e. the last segment of the identifier in the XCResult file.
		 * This class represents a finished parsing step from a JSON 'test node' within the XCResult file, which has yet to be combined with other JSON 'test nodes' to form a proper test execution report.
		 * See {@link org.solmerio.engine.index.shared.tests.TestExecution}
		 */
		String identifier,
		/**
		 * The outcome of the test.
		 */
		ETestExecutionResult result,
		/**
		 * The duration of the test, rounded to 5 post-comma digits.
		 */
		double duration) {

	/**
	 * Constructs an instance of this result based on the data contained in the provided {@link JsonNode} and the name of the current class.
	 */
	public static XCResultJsonTestResult fromJsonNode(JsonNode jsonNode, String className) throws ReportParserException {
		JsonNode idNode = jsonNode.get("identifier");
		JsonNode statusNode = jsonNode.get("testStatus");
		JsonNode durationNode = jsonNode.get("duration");

		// Each required field is checked for presence only; the nested "_value" is read without a
		// further check.
		if (idNode == null || statusNode == null || durationNode == null) {
			throw new ReportParserException("XCResult JSON file is missing required field(s).");
		}

		// Rounds with a US-locale format so the decimal separator is always a dot and parseDouble
		// can read it back. Example: 1.2345678 becomes 1.23457.
		double durationInSec = roundToXPostCommaDigits(durationNode.get("_value").asDouble(), 5);

		// Extracting the test method name from the identifier, which might be of the format: `ClassName/testMethodName()`
		String[] identifierSplit = idNode.get("_value").textValue().split("/");
		String identifier = identifierSplit[identifierSplit.length - 1];

		ETestExecutionResult testExecResult = getTestExecutionResultFromString(statusNode.get("_value").textValue());

		return new XCResultJsonTestResult(className, identifier, testExecResult, durationInSec);
	}

	private static double roundToXPostCommaDigits(double number, int decimalPlaces) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// With no digit before the pattern's dot, a value below one loses its leading zero in the
		// formatted text, which parseDouble still accepts.
		DecimalFormat df = new DecimalFormat("#." + "#".repeat(decimalPlaces), symbols);
		return Double.parseDouble(df.format(number));
	}

	private static ETestExecutionResult getTestExecutionResultFromString(String resultString)
			throws ReportParserException {
		if ("Success".equalsIgnoreCase(resultString)) {
			return ETestExecutionResult.PASSED;
		} else if ("Expected Failure".equalsIgnoreCase(resultString)) {
			return ETestExecutionResult.PASSED;
		} else if ("Failure".equalsIgnoreCase(resultString)) {
			return ETestExecutionResult.FAILURE;
		} else if ("Skipped".equalsIgnoreCase(resultString)) {
			return ETestExecutionResult.SKIPPED;
		} else if ("Mixed".equalsIgnoreCase(resultString)) {
			// A mixed status, as for repeated runs with differing outcomes, maps to inconclusive
			// rather than to pass or fail.
			return ETestExecutionResult.INCONCLUSIVE;
		} else {
			// Any status other than the five known ones, including null, aborts parsing of the
			// report.
			throw new ReportParserException("Unexpected test status: " + resultString);
		}
	}
}
