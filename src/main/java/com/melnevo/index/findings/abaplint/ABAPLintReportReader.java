/*
 * Turns an abapLint JSON findings report into index findings keyed by file path. Findings are
 * first grouped by file, with a leading "./" removed so paths match uniform paths. The token
 * elements for all those files are then fetched in one batch lookup. Each finding's row and column
 * are turned into absolute text offsets using that element's text, and each finding gets a
 * guideline mapping for its check key.
 */
package com.melnevo.index.findings.abaplint;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.core.IMatchingPathsLookup;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Reads findings reports from Abap Lint.
 * <p>
 * The uniform path does not start with a slash, but abapLint file paths may start with "./", which is removed.
 */
public class ABAPLintReportReader extends FindingReportAnalyzerBase {

	/** Constructor */
	public ABAPLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/** Read report and correct the element text locations */
	public ListMap<String, IndexFinding> parseReport(String report, TokenElementIndexCache contentIndexCache)
			throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// An empty report returns an empty map without any JSON parsing.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}

		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);
		ListMap<String, JsonNode> findingsAsJson = new ListMap<>();
		// The report is iterated as a collection of finding objects, each read for its file, key,
		// description, start and end fields.
		for (JsonNode finding : jsonReport) {
			String file = finding.get("file").asString();
			if (file.startsWith("./")) {
				file = file.substring(2);
			}
			findingsAsJson.add(file, finding);
		}

		// The batch lookup returns values in the same order as this list, so results are matched
		// to files by index.
		List<String> files = new ArrayList<>(findingsAsJson.getKeys());
		List<@Nullable TokenElementInfo> tokenElements = contentIndexCache.getValues(files);
		for (int i = 0; i < files.size(); i++) {
			String file = files.get(i);
			TokenElementInfo tokenElement = tokenElements.get(i);
			// Findings for files that have no cached token element are dropped.
			if (tokenElement != null) {
				LineOffsetConverter converter = new LineOffsetConverter(tokenElement.getText());
				for (JsonNode findingNode : findingsAsJson.getCollection(file)) {
					int startRow = findingNode.at("/start/row").asInt();
					int endRow = findingNode.at("/end/row").asInt();
					// abapLint columns are 1-based, so one is subtracted before adding the row's
					// start offset; for example, column 5 on a row starting at offset 100 gives
					// offset 104.
					int rawStartOffset = findingNode.at("/start/col").asInt() - 1;
					int rawEndOffset = findingNode.at("/end/col").asInt() - 1;
					String checkID = findingNode.get("key").asString();

					IndexFinding finding = new IndexFinding(checkID, "abaplint",
							findingNode.get("description").asString(),
							new TextRegionLocation(file, converter.getOffset(startRow) + rawStartOffset,
									converter.getOffset(endRow) + rawEndOffset, startRow, endRow));
					IndexFindingUtils.setGuidelineMapping(finding, checkID, EAnalysisTool.ABAPLINT.getSupportedLanguages());
					findings.add(file, finding);
				}
			}
		}

		return findings;
	}
}
