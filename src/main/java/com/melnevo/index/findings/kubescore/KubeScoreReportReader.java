/*
 * Turns a kube-score JSON report into index findings. parseReport walks each reported object and
 * then each of its checks. parseFindingsFromCheck drops checks that should not be reported and
 * builds the locations. convertCommentsToFindings makes one realtime finding per check comment.
 * The manifest handler maps each object's line to an origin path, which becomes a secondary
 * location and an HTML comment in the message.
 */
package com.melnevo.index.findings.kubescore;

import com.melnevo.index.findings.FindingReportAnalyzerBase;
import org.solmerio.engine.index.core.IMatchingPathsLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;

/**
 * Reads the JSON report produced by kube-score and converts it into findings.
 */
public class KubeScoreReportReader extends FindingReportAnalyzerBase {

	public KubeScoreReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	protected static List<IndexFinding> parseReport(String report, String uniformPath,
			KubernetesManifestHandler kubernetesManifestHandler) throws SolmeRioException {
		List<IndexFinding> findings = new ArrayList<>();

		// An empty report returns an empty, mutable list without being parsed.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}

		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);
		for (JsonNode object : jsonReport) {
			String name = object.get("object_name").asString();
			int locationLine = object.get("file_row").asInt();
			JsonNode checks = object.get("checks");
			for (JsonNode check : checks) {
				List<IndexFinding> findingsFromCheck = parseFindingsFromCheck(uniformPath, check, locationLine, name,
						kubernetesManifestHandler.getOriginReferenceForLine(locationLine));
				findings.addAll(findingsFromCheck);
			}
		}

		return findings;
	}

	private static List<IndexFinding> parseFindingsFromCheck(String uniformPath, JsonNode check, int locationLine,
			String name, String originPath) {
		int grade = check.get("grade").asInt();
		JsonNode comments = check.get("comments");
		if (skipCheck(check, grade, comments)) {
			return CollectionUtils.emptyList();
		}

		// The check id is prefixed with the tool name, so an id of "x" becomes "kube-score.x".
		String id = "kube-score." + check.get("check").get("id").asString();
		// The region spans only the object's start line; -1 is passed for both offsets.
		ElementLocation location = new TextRegionLocation(uniformPath, -1, -1, locationLine, locationLine);
		ElementLocation secondaryLocation = null;
		if (originPath != null) {
			secondaryLocation = new ElementLocation(originPath);
		}

		return convertCommentsToFindings(name, comments, id, location, secondaryLocation);
	}

	private static boolean skipCheck(JsonNode check, int grade, JsonNode comments) {
		// Grades of 10 or more count as passed, so grade 10 is skipped and grade 5 is reported. A
		// check without a "comments" node is skipped too.
		return check.get("skipped").asBoolean() || grade >= 10 || comments == null;
	}

	private static @NonNull List<IndexFinding> convertCommentsToFindings(String name, JsonNode comments, String id,
			ElementLocation location, ElementLocation secondaryLocation) {
		List<IndexFinding> parsedFindings = new ArrayList<>();
		for (JsonNode comment : comments) {
			// The object name is appended so that findings from the same check on different
			// objects can be told apart.
			String description = comment.get("description").asString() + "\n\nKubernetes Object: " + name;
			String message = buildFindingMessage(comment, secondaryLocation);
			DetachedFinding detachedFinding = new DetachedFinding(id, "kube-score", message, location, null,
					Collections.singletonMap("kube-score Comment", description));
			// A secondary location is attached only when the manifest handler knew the origin of
			// the line.
			if (secondaryLocation != null) {
				detachedFinding.addSecondaryLocation(secondaryLocation);
			}
			parsedFindings.add(IndexFinding.asRealtimeFinding(detachedFinding));
		}
		return parsedFindings;
	}

	private static String buildFindingMessage(JsonNode comment, ElementLocation secondaryLocation) {
		String message = comment.get("summary").asString();
		String originPath = null;
		if (secondaryLocation != null) {
			originPath = secondaryLocation.getUniformPath();
		}
		// A summary "S" with origin "a/b.yaml" becomes "S <!-- a/b.yaml -->"; without an origin
		// the summary is returned unchanged.
		return KubernetesUtils.appendOriginPathAsComment(message, originPath);
	}

}
