package com.melnevo.index.findings.dart_lint;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.index.findings.bandit.FindingInfo;

import tools.jackson.databind.JsonNode;

/**
 * Parses the JSON output of {@code dart analyze --format=json}:
 *
 * <pre>
 * {"version":1,"diagnostics":[{"code":"avoid_print","severity":"INFO","type":"LINT",
 *   "location":{"file":"/tmp/src/file0.dart","range":{"start":{"offset":10,"line":2,"column":3},
 *   "end":{"offset":20,"line":2,"column":13}}},"problemMessage":"Don't invoke 'print' in production code."}]}
 * </pre>
 *
 * Only lint diagnostics are kept; compiler errors and warnings are no lint findings.
 */
class DartLintReportParser {

	private DartLintReportParser() {
	}

	/** Parses the output; text before the JSON object (e.g. progress messages) is ignored. */
	static List<FindingInfo> parse(String output) throws SolmeRioException {
		List<FindingInfo> findings = new ArrayList<>();
		int jsonStart = output.indexOf('{');
		if (jsonStart < 0) {
			return findings;
		}
		JsonNode report = JsonUtils.deserializeFromJson(output.substring(jsonStart));
		JsonNode diagnostics = report.get("diagnostics");
		if (diagnostics == null) {
			return findings;
		}
		for (JsonNode diagnostic : diagnostics) {
			if (!"LINT".equalsIgnoreCase(diagnostic.path("type").asString())) {
				continue;
			}
			JsonNode location = diagnostic.path("location");
			int startLine = location.at("/range/start/line").asInt();
			int endLine = Math.max(startLine, location.at("/range/end/line").asInt());
			findings.add(new FindingInfo(DartLintRunner.DART_LINT_CHECK_ID_PREFIX + diagnostic.path("code").asString(),
					diagnostic.path("problemMessage").asString(), location.path("file").asString(), startLine,
					endLine));
		}
		return findings;
	}
}
