package com.melnevo.index.findings.cross_file_analysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Merges the findings of the {@link CrossFileAnalysisFindingsIndex} into the findings index: the findings of a file
 * are all findings located in it that the analyses of any file reported, each only once. Updates the files whose
 * findings changed in the cross-file index and the files whose content changed (their offsets change).
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CrossFileFindingsSynchronizer extends AnalysisStepBase {

	@DeltaSource(CrossFileAnalysisFindingsIndex.class)
	private KeyDelta crossFileFindingsDelta;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CrossFileAnalysisFindingsIndex crossFileAnalysisFindingsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@Override
	public void execute() throws Exception {
		Map<String, Set<String>> locationPathsByTool = new LinkedHashMap<>();
		for (String key : crossFileFindingsDelta.getAllKeysAsStrings()) {
			String[] toolAndLocation = CrossFileAnalysisFindingsIndex.parseLocationKey(key);
			if (toolAndLocation != null) {
				locationPathsByTool.computeIfAbsent(toolAndLocation[0], tool -> new LinkedHashSet<>())
						.add(toolAndLocation[1]);
			}
		}

		List<String> changedContent = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedContent = contentDelta.getDeletedKeysAsStrings();
		Set<String> tools = new LinkedHashSet<>(crossFileAnalysisFindingsIndex.getTools());
		tools.addAll(locationPathsByTool.keySet());
		for (String tool : tools) {
			for (String path : changedContent) {
				if (!crossFileAnalysisFindingsIndex.getAnalysisPathsForLocation(tool, path).isEmpty()) {
					locationPathsByTool.computeIfAbsent(tool, t -> new LinkedHashSet<>()).add(path);
				}
			}
		}

		for (Map.Entry<String, Set<String>> entry : locationPathsByTool.entrySet()) {
			Set<String> locationPaths = new LinkedHashSet<>(entry.getValue());
			locationPaths.removeAll(deletedContent);
			synchronizeLocations(entry.getKey(), locationPaths);
		}
		for (String tool : tools) {
			findingsIndex.removeFindings(tool, deletedContent);
		}
	}

	/** Recomputes the findings of the tool located in the files. */
	private void synchronizeLocations(String tool, Set<String> locationPaths) throws StorageException {
		if (locationPaths.isEmpty()) {
			return;
		}
		List<String> paths = new ArrayList<>(locationPaths);
		List<TokenElementInfo> elements = contentIndex.getTokenElements(paths);
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		List<String> pathsWithoutElement = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			String locationPath = paths.get(i);
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				pathsWithoutElement.add(locationPath);
				continue;
			}
			List<IndexFinding> findings = collectFindings(tool, locationPath);
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			for (IndexFinding finding : findings) {
				IndexFindingUtils.fillInMissingOffsets(finding, element.getText(), converter);
			}
			values.add(locationPath, new ArrayList<>(FindingsDeletionFilterUtils.filterFindings(findings,
					element.getFilterDeletions(), element.getText().length())));
		}
		findingsIndex.setFindings(tool, values, findingsSchemaIndex.getFindingsSchema());
		findingsIndex.removeFindings(tool, pathsWithoutElement);
	}

	/** Collects the distinct findings located in the file from the analyses of all files that reported some. */
	private List<IndexFinding> collectFindings(String tool, String locationPath) throws StorageException {
		Map<String, IndexFinding> findingsByIdentity = new LinkedHashMap<>();
		for (String analysisPath : crossFileAnalysisFindingsIndex.getAnalysisPathsForLocation(tool, locationPath)) {
			for (IndexFinding finding : crossFileAnalysisFindingsIndex.getFindings(tool, analysisPath)) {
				String findingPath = finding.getLocation().getUniformPath();
				if (findingPath == null ? locationPath.equals(analysisPath) : findingPath.equals(locationPath)) {
					findingsByIdentity.putIfAbsent(identity(finding), finding);
				}
			}
		}
		return new ArrayList<>(findingsByIdentity.values());
	}

	/** Findings reported by several analyses are equal in check, message and location. */
	private static String identity(IndexFinding finding) {
		String location;
		if (finding.getLocation() instanceof TextRegionLocation region) {
			location = region.getRawStartLine() + ":" + region.getRawEndLine() + ":" + region.getRawStartOffset() + ":"
					+ region.getRawEndOffset();
		} else {
			location = finding.getLocation().getClass().getSimpleName();
		}
		return finding.getGroupName() + "\u0000" + finding.getMessage() + "\u0000" + location;
	}
}
