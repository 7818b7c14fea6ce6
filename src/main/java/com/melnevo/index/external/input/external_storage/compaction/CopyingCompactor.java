package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The catch-all compactor: keeps every raw report that no other compactor consumed unchanged, in its original format
 * and under its original file name.
 */
class CopyingCompactor implements IReportCompactor {

	/** The copied reports. */
	private final List<ExternalAnalysisImportInfoReport> reports = new ArrayList<>();

	@Override
	public boolean accept(EReportFormat format, String fileName, String content) {
		reports.addAll(new ExternalAnalysisImportInfoReport.Builder(null, format).addReport(fileName, content).build()
				.filterByType(ExternalAnalysisImportInfoReport.class));
		return true;
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() {
		return List.copyOf(reports);
	}
}
