package com.melnevo.index.findings.cross_file_analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

/**
 * Base class of analysis steps whose analysis of a file may report findings located in other files (e.g. in included
 * headers). They store the findings by analyzed file in the {@link CrossFileAnalysisFindingsIndex}; the
 * {@link CrossFileFindingsSynchronizer} then merges the findings of all analyzed files into the findings index at
 * their locations.
 */
public abstract class CrossFileFindingsAnalysisBase extends AnalysisStepBase {

	/** The findings by analyzed file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected CrossFileAnalysisFindingsIndex crossFileAnalysisFindingsIndex;

	/**
	 * Stores the findings of the analyzed files.
	 *
	 * @param findingsByAnalysisPath
	 *            the findings reported by the analysis of each file (files without findings may be missing).
	 * @param analyzedPaths
	 *            the analyzed files by code scope; their previous findings are replaced.
	 * @param deletedPaths
	 *            files that no longer exist; their findings are removed.
	 * @param tool
	 *            the name of the tool, which is also the findings partition.
	 */
	protected void storeFindings(Map<String, List<IndexFinding>> findingsByAnalysisPath,
			CodeScopeAware<Set<String>> analyzedPaths, Collection<String> deletedPaths, String tool)
			throws StorageException {
		for (String deletedPath : deletedPaths) {
			crossFileAnalysisFindingsIndex.removeFindings(tool, deletedPath);
		}
		for (CodeScopeName codeScopeName : analyzedPaths.getCodeScopeNames()) {
			Set<String> paths = analyzedPaths.getValue(codeScopeName);
			if (paths == null) {
				continue;
			}
			for (String analysisPath : paths) {
				List<IndexFinding> findings = new ArrayList<>(
						findingsByAnalysisPath.getOrDefault(analysisPath, Collections.emptyList()));
				for (IndexFinding finding : findings) {
					if (finding.getCodeScopeName() == null) {
						finding.setCodeScopeName(codeScopeName);
					}
				}
				crossFileAnalysisFindingsIndex.setFindings(tool, analysisPath, findings);
			}
		}
	}
}
