/*
 * Reads a newline-delimited JSON test report one line at a time and reports each finished test to
 * the base class as a test execution. Lines that are blank, do not start with '{', or fail to
 * parse are skipped. Each parsed node goes to parseTestEvent, which keeps only events of type
 * "test" and maps their event value to a result through mapEventToResult. String fields are read
 * through textOrNull, so a missing or wrongly typed field drops the event instead of raising an
 * error.
 */
package com.melnevo.index.report.testexecution.cargo;

import com.melnevo.index.report.testexecution.TestReportParserBase;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Parses test execution reports in Cargo NDJSON format.
 */
public class CargoTestReportParser extends TestReportParserBase {

	private static final String TYPE_FIELD = "type";
	private static final String EVENT_FIELD = "event";
	private static final String NAME_FIELD = "name";
	private static final String EXEC_TIME_FIELD = "exec_time";
	private static final String STDOUT_FIELD = "stdout";

	private static final String TYPE_TEST = "test";
	private static final String EVENT_OK = "ok";
	private static final String EVENT_FAILED = "failed";
	private static final String EVENT_IGNORED = "ignored";

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) {
		// lines() splits on \n, \r and \r\n alike, and each line is handled on its own, so one bad
		// line never stops the lines after it.
		for (String line : report.lines().toList()) {
			String trimmedLine = line.strip();
			// Only a line starting with '{' can hold a JSON object, so plain text output mixed
			// into the report is skipped without attempting deserialization.
			if (trimmedLine.isEmpty() || trimmedLine.charAt(0) != '{') {
				continue;
			}

			JsonNode node;
			try {
				node = JsonUtils.deserializeFromJson(trimmedLine);
			} catch (JsonSerializationException e) {
				// Lines that are not valid JSON are skipped.
				continue;
			}

			TestExecution.Builder builder = parseTestEvent(node);
			if (builder != null) {
				reportTestExecution(builder);
			}
		}
	}

	/**
	 * Parses a single NDJSON test event. Returns a {@link TestExecution.Builder}
	 * for terminal test events (ok/failed/ignored), or {@code null} for
	 * everything else (suite events, started events, metadata, etc.).
	 */
	private static TestExecution.@Nullable Builder parseTestEvent(JsonNode node) {
		// Events whose "type" is missing, not a string, or anything other than "test" (for example
		// suite-level events) produce no test execution.
		if (!TYPE_TEST.equals(textOrNull(node, TYPE_FIELD))) {
			return null;
		}

		ETestExecutionResult result = mapEventToResult(textOrNull(node, EVENT_FIELD));
		String name = textOrNull(node, NAME_FIELD);

		// A started event or any unknown event has no mapped result, and an event without a string
		// name cannot be given a path, so both are dropped.
		if (result == null || name == null) {
			return null;
		}

		// Module-qualified names use "::" as separator; for example "tests::math::adds" becomes
		// the relative path "tests/math/adds".
		TestExecution.Builder builder = TestExecution.Builder.fromRelativePath(name.replace("::", "/"))
				.setResult(result);

		JsonNode execTime = node.get(EXEC_TIME_FIELD);
		// exec_time is optional; if it is missing or not numeric, the duration stays unset and the
		// event is still reported.
		if (execTime != null && execTime.isNumber()) {
			builder.setDurationInSeconds(execTime.asDouble());
		}

		JsonNode stdout = node.get(STDOUT_FIELD);
		// Captured stdout becomes the failure message only for failed tests; for passed or ignored
		// tests it is discarded.
		if (result == ETestExecutionResult.FAILURE && stdout != null && stdout.isString()) {
			builder.setFailureMessage(stdout.stringValue());
		}

		return builder;
	}

	private static @Nullable ETestExecutionResult mapEventToResult(@Nullable String event) {
		if (event == null) {
			return null;
		}
		// Matching is case-sensitive, and any other event value, such as a start event, maps to
		// null.
		return switch (event) {
		case EVENT_OK -> ETestExecutionResult.PASSED;
		case EVENT_FAILED -> ETestExecutionResult.FAILURE;
		case EVENT_IGNORED -> ETestExecutionResult.IGNORED;
		default -> null;
		};
	}

	/**
	 * Returns null for an absent field, a JSON null, or a non-string value, so callers treat
	 * wrongly typed fields the same as missing ones.
	 */
	private static @Nullable String textOrNull(JsonNode node, String fieldName) {
		JsonNode field = node.get(fieldName);
		if (field != null && field.isString()) {
			return field.stringValue();
		}
		return null;
	}
}
