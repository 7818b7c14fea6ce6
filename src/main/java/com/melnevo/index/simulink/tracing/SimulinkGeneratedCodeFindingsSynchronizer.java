package com.melnevo.index.simulink.tracing;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Transfers the findings in code generated from Simulink models to the model elements the code belongs to. The
 * transferred findings keep the location in the code as sibling location.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkGeneratedCodeFindingsSynchronizer extends SimulinkGeneratedCodeSynchronizerBase {

	/** The findings partition of the transferred findings. */
	public static final String FINDINGS_PARTITION = "simulink-generated-code-findings";

	/** The property holding the location in the generated code. */
	public static final String CODE_LOCATION_PROPERTY = "Generated code location";

	/** The findings to read and to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The findings schema. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@Override
	public void execute() throws StorageException {
		findingsIndex.removeFindings(FINDINGS_PARTITION, modelDelta.getDeletedKeysAsStrings());
		List<String> partitions = new ArrayList<>(findingsIndex.getPartitions());
		partitions.remove(FINDINGS_PARTITION);
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		for (GeneratedCode code : determineAffectedCode(false).values()) {
			List<String> modelPaths = modelInfoIndex.getUniformPathsForModelName(code.modelName());
			if (modelPaths.isEmpty()) {
				continue;
			}
			List<ArrayList<IndexFinding>> transferred = new ArrayList<>();
			for (int j = 0; j < modelPaths.size(); j++) {
				transferred.add(new ArrayList<>());
			}
			List<TokenElementInfo> elements = contentIndex.getTokenElements(code.codeFiles());
			for (int i = 0; i < elements.size(); i++) {
				if (elements.get(i) == null) {
					continue;
				}
				List<String> tracedElements = TracelinkAbbreviationIndex
						.determineTracedElements(elements.get(i).getText(), code.abbreviations());
				for (String partition : partitions) {
					// null where the partition holds nothing for the file
					List<IndexFinding> findings = findingsIndex.getFindings(partition, code.codeFiles().get(i));
					for (IndexFinding finding : findings == null ? List.<IndexFinding>of() : findings) {
						for (int j = 0; j < modelPaths.size(); j++) {
							IndexFinding modelFinding = transfer(finding, tracedElements, modelPaths.get(j));
							if (modelFinding != null) {
								transferred.get(j).add(modelFinding);
							}
						}
					}
				}
			}
			for (int j = 0; j < modelPaths.size(); j++) {
				result.add(modelPaths.get(j), transferred.get(j));
			}
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, result, findingsSchemaIndex.getFindingsSchema());
	}

	/** Creates the finding at the model element the code of the finding belongs to, or returns {@code null}. */
	private static @Nullable IndexFinding transfer(IndexFinding finding, List<String> tracedElements, String modelPath) {
		if (!(finding.getLocation() instanceof TextRegionLocation location)) {
			return null;
		}
		int line = location.getRawStartLine();
		if (line < 1 || line > tracedElements.size() || tracedElements.get(line - 1) == null) {
			return null;
		}
		IndexFinding modelFinding = new IndexFinding(finding.getGroupName(), finding.getCategoryName(),
				finding.getMessage(), new QualifiedNameLocation(tracedElements.get(line - 1), modelPath));
		modelFinding.setAssessment(finding.getAssessment());
		modelFinding.addProperties(finding.getProperties());
		modelFinding.setProperty(CODE_LOCATION_PROPERTY, location.toLocationString());
		modelFinding.addSiblingLocation(location);
		return modelFinding;
	}
}
