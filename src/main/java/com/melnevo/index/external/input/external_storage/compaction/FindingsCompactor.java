/*
 * Gathers findings import infos, merges their added and deleted findings per uniform path, and
 * turns them into one pre-parsed report named findings.json. Only the import-info accept collects
 * anything, because the raw-report accept always declines. buildReports reads the state that the
 * earlier accept calls filled, and it emits the paths in the order they were first seen.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;

/**
 * Collects the findings import infos of a project's external storage data and compacts them into a single pre-parsed
 * "findings.json" report.
 */
class FindingsCompactor implements IReportCompactor {

	/** File name the compacted findings are stored under. */
	private static final String FINDINGS_REPORT_FILE_NAME = "findings.json";

	/** Findings grouped by path, keeping the order in which the paths were first seen. */
	private final Map<String, CollectedFindings> collectedFindingsByPath = new LinkedHashMap<>();

	@Override
	public boolean accept(EReportFormat reportFormat, String reportFileName, String reportContent) {
		// Raw report content is always declined here, so other compactors can handle it.
		return false;
	}

	@Override
	public boolean accept(ExternalAnalysisImportInfo<?> importInfo) {
		if (importInfo instanceof ExternalAnalysisImportInfoFindings findingsInfo) {
			// Infos for the same path append to a single entry. For example, two infos for
			// "src/A.java" that each add one finding give one entry with two added findings.
			// Duplicates are kept.
			var collectedFindings = collectedFindingsByPath.computeIfAbsent(findingsInfo.getUniformPath(),
					ignored -> new CollectedFindings());
			findingsInfo.streamAddedFindings().forEach(collectedFindings::addAddedFinding);
			findingsInfo.streamDeletedFindings().forEach(collectedFindings::addDeletedFinding);
			// Returning true tells the caller that this compactor has taken the info.
			return true;
		}
		return false;
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() {
		// Nothing was collected, so no report is produced rather than an empty findings.json.
		if (collectedFindingsByPath.isEmpty()) {
			return List.of();
		}
		return ExternalAnalysisImportInfoReport.buildPreparsedReport(FINDINGS_REPORT_FILE_NAME, createImportInfos())
				.filterByType(ExternalAnalysisImportInfoReport.class);
	}

	/**
	 * Builds one findings info per path in first-seen order and passes the collected lists on
	 * without copying them.
	 */
	private List<? extends ExternalAnalysisImportInfo<?>> createImportInfos() {
		return collectedFindingsByPath.entrySet().stream()
				.map(entry -> new ExternalAnalysisImportInfoFindings(entry.getKey(), entry.getValue().added(),
						entry.getValue().deleted()))
				.toList();
	}

	/**
	 * The record holds mutable lists. The no-argument constructor starts both lists empty, and the
	 * add methods append to them.
	 */
	private record CollectedFindings(List<DetachedFinding> added, List<DetachedFinding> deleted) {

		public CollectedFindings() {
			this(new ArrayList<>(), new ArrayList<>());
		}

		private void addAddedFinding(DetachedFinding finding) {
			added.add(finding);
		}

		private void addDeletedFinding(DetachedFinding finding) {
			deleted.add(finding);
		}
	}
}
